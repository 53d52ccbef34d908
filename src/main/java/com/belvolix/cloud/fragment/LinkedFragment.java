/*
 * Shows the user's event links in a list and lets the user open, enable or disable, delete or add
 * one. Requests go out through HTCloudUtil, and the replies come back as raw JSON bytes through
 * the three static callbacks at the end. Those callbacks post the bytes to the handler of the
 * current view, whose dispatchMessage parses them and then updates mLinkList, refreshes the
 * adapter or shows a toast. The list is fetched again on every resume and every time the fragment
 * is shown after being hidden.
 */
package com.belvolix.cloud.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvolix.cloud.R;
import com.belvolix.cloud.activity.LinkAddConditionActivity;
import com.belvolix.cloud.activity.LinkageActivity;
import com.belvolix.cloud.adapter.LinkedAdapter;
import com.belvolix.cloud.pojo.ErrorResult;
import com.belvolix.cloud.pojo.EventLink;
import com.belvolix.cloud.pojo.EventLinkList;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkedFragment extends Fragment {
    private static final String TAG = LinkedFragment.class.getSimpleName();

    /**
     * Each static callback stamps its reply with one of these codes, so the single handler can
     * tell the three reply kinds apart.
     */
    private static final int MSG_WHAT_EVENT_LINKS = 1;
    private static final int MSG_WHAT_TOGGLE_EVENT_LINK = 2;
    private static final int MSG_WHAT_DELETE_EVENT_LINK = 3;

    private TextView tvNoLinked;
    private RecyclerView mRecyclerViewLinked;
    private LinkedAdapter mAdapter;
    /**
     * Set when a deletion is confirmed and matched against dbid when the success reply arrives.
     * Only one id is held, so a second confirmation before the first reply replaces it.
     */
    private int deleteLinkId;
    /**
     * Holds the handler of the most recently created view, until that view is destroyed. The static
     * callbacks have no fragment reference, so they post through this field, and drop a reply while
     * it is null.
     */
    private static LinkedHandler handler;
    /**
     * This view's own handler, kept so onDestroyView can empty its queue and check whether the
     * static field still points to it.
     */
    private LinkedHandler mHandler;

    /**
     * The list the adapter shows. Each load reply replaces it entirely, and a delete reply edits
     * it in place; adapter.update follows both changes. The click callbacks look up their position
     * in this field.
     */
    private List<EventLink> mLinkList = new ArrayList<>();

    public LinkedFragment() {
    }

    public static LinkedFragment newInstance() {
        return new LinkedFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding and showing a fragment does not call onResume, so the list is requested again
        // here when the fragment becomes visible.
        if (!hidden) {
            HTCloudUtil.getEventLink();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_linked, container, false);
        // The handler is built here on the main thread, so the no-argument Handler binds to the
        // main looper and its replies can touch views. It is also published before onResume sends
        // its first request.
        mHandler = new LinkedHandler();
        handler = mHandler;
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests the full list; the reply arrives through onEventLinks.
        HTCloudUtil.getEventLink();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Replies still queued or yet to come find no fragment to show them in.
        mHandler.removeCallbacksAndMessages(null);
        // The static field is cleared only while it still holds this view's handler. A view
        // created later may already have replaced it, and clearing it then would silence that
        // view.
        if (handler == mHandler) {
            handler = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_linked, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.add_linked) {
            startActivity(new Intent(getContext(), LinkAddConditionActivity.class));
        }
        // Every item is reported as handled, not only add_linked.
        return true;
    }

    private void initView(View view) {
        Toolbar toolbar = view.findViewById(R.id.tool_bar_linked_fragment);
        // Needed for onCreateOptionsMenu to be called. The casts below require the host activity
        // to be an AppCompatActivity.
        setHasOptionsMenu(true);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.linkage));

        tvNoLinked = view.findViewById(R.id.tv_no_linked_tip);
        mRecyclerViewLinked = view.findViewById(R.id.recycler_view_linked);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerViewLinked.setLayoutManager(manager);
        // The adapter starts with the same list instance as the fragment.
        mAdapter = new LinkedAdapter(getContext(), mLinkList);
        mAdapter.setLinkedAdapterListener(new LinkedAdapter.LinkedAdapterListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(getContext(), LinkageActivity.class);
                // putExtra accepts an EventLink only if it is Serializable or Parcelable.
                intent.putExtra("eventlink", mLinkList.get(position));
                startActivity(intent);
            }

            @Override
            public void onItemChecked(View view, int position, boolean isChecked) {
                EventLink link = mLinkList.get(position);
                // The local enable flag is set at once without waiting for the reply. A failure
                // reply only shows a toast and leaves the flag as set, so unchecking a row sends 0
                // and keeps 0.
                HTCloudUtil.toggleEventLink(link.getDbid(), isChecked ? 1 : 0);
                link.setEnable(isChecked ? 1 : 0);
            }

            @Override
            public void onItemDelete(View view, int position) {
                EventLink link = mLinkList.get(position);
                showDeleteLinkDialog(link);
            }
        });
        mRecyclerViewLinked.setAdapter(mAdapter);
    }

    private void showDeleteLinkDialog(EventLink link) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.tip);
        builder.setMessage("您确定删除此联动吗?");
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (link != null) {
                    HTCloudUtil.deleteEventLink(link.getDbid());
                    // The id is kept so the delete reply, which is read only for its error code,
                    // can find the row to remove.
                    deleteLinkId = link.getDbid();
                }
            }
        });
        // The dialog can be closed only with the yes or no button.
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.no, null);
        builder.create().show();
    }

    class LinkedHandler extends Handler {
        public LinkedHandler() {
        }

        public LinkedHandler(Looper looper) {
        }

        @Override
        public void dispatchMessage(@NonNull Message msg) {
            // Runs on the main looper, so the view and adapter updates below are made on the UI
            // thread.
            switch (msg.what) {
                case MSG_WHAT_EVENT_LINKS:
                    byte[] data = (byte[]) msg.obj;
                    String json = new String(data);
                    Gson gson = new Gson();
                    EventLinkList eventLinkList = gson.fromJson(json, EventLinkList.class);
                    // After this line, later click positions index into the new list. An empty
                    // list shows the tvNoLinked tip, and a non-empty one hides it.
                    mLinkList = eventLinkList.getLinks();
                    mAdapter.update(mLinkList);
                    if (mLinkList.size() == 0) {
                        tvNoLinked.setVisibility(View.VISIBLE);
                    } else {
                        tvNoLinked.setVisibility(View.GONE);
                    }
                    break;
                case MSG_WHAT_TOGGLE_EVENT_LINK:
                    byte[] toggleData = (byte[]) msg.obj;
                    String toggleJson = new String(toggleData);
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(toggleJson);
                        // The reply must carry both keys. enable picks the verb and error_code
                        // picks success or failure, so {"error_code":0,"enable":1} yields the text
                        // 启动联动成功.
                        int errorCode = jsonObject.getInt("error_code");
                        int enable = jsonObject.getInt("enable");
                        String enableTip = "";
                        String result = "";
                        if (enable == 1) {
                            enableTip = "启动";
                        } else {
                            enableTip = "关闭";
                        }
                        if (errorCode == 0) {
                            result = enableTip + "联动成功";
                        } else {
                            result = enableTip + "联动失败";
                        }
                        Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_WHAT_DELETE_EVENT_LINK:
                    byte[] data_delete = (byte[]) msg.obj;
                    String json_delete = new String(data_delete);
                    ErrorResult errorResult = new Gson().fromJson(json_delete, ErrorResult.class);
                    // Only error code 0 counts as success. The first link whose dbid equals
                    // deleteLinkId is removed, and if none matches, the list is left unchanged but
                    // still refreshed.
                    if (errorResult.getError_code() == 0) {
                        Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
                        Iterator<EventLink> iterator = mLinkList.iterator();
                        while (iterator.hasNext()) {
                            EventLink link = iterator.next();
                            if (link.getDbid() == deleteLinkId) {
                                iterator.remove();
                                break;
                            }
                        }
                        mAdapter.update(mLinkList);
                    } else {
                        Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Each callback reads the static field once into a local, so a null written by onDestroyView
     * cannot arrive between the check and the send. The message is then handled on the main
     * thread.
     */
    public static void onEventLinks(byte[] data) {
        LinkedHandler handler = LinkedFragment.handler;
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = MSG_WHAT_EVENT_LINKS;
        msg.obj = data;
        handler.sendMessage(msg);
    }

    /**
     * Same path as onEventLinks, but the reply is tagged as a toggle result.
     */
    public static void onToggleEventLink(byte[] data) {
        LinkedHandler handler = LinkedFragment.handler;
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = MSG_WHAT_TOGGLE_EVENT_LINK;
        msg.obj = data;
        handler.sendMessage(msg);
    }

    /**
     * Same path as onEventLinks, but the reply is tagged as a delete result.
     */
    public static void onDeleteEventLink(byte[] data) {
        LinkedHandler handler = LinkedFragment.handler;
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = MSG_WHAT_DELETE_EVENT_LINK;
        msg.obj = data;
        handler.sendMessage(msg);
    }
}
