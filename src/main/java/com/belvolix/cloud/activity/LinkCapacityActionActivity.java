/*
 * Shows the actions a linked device supports and turns the user's pick into the next linkage step.
 * onCreate reads the trigger and device extras, stores its handler in a static field and requests
 * the actions through HTCloudUtil.getDevCapacityAction. onCapacityAction posts the raw reply bytes
 * to that handler, which parses them with Gson and fills the shown list, keeping "videorecord"
 * actions only. On a click, the "activity" extra picks one of three outcomes: an EventLink sent to
 * LinkageActivity, a result returned to the caller, or an EventLink sent to
 * LinkRecordParamActivity.
 */
package com.belvolix.cloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.belvolix.cloud.R;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.common.Constants;
import com.belvolix.cloud.pojo.CapacityAction;
import com.belvolix.cloud.pojo.CapacityActionList;
import com.belvolix.cloud.pojo.EventLink;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class LinkCapacityActionActivity extends BaseActivity {
    private static final String TAG = LinkCapacityActionActivity.class.getSimpleName();

    private int nDevid;
    private int nHosttype;
    private String mCid;
    private int mSubsystem;
    private int mChannel;
    private int nLinkDevid;
    private String mDevname;
    private String mReportContent;

    private ArrayAdapter<String> mAdapter;

    private String mActivitySrc;

    /**
     * mActionChList is the list object handed to the ArrayAdapter, so appending to it and calling
     * notifyDataSetChanged is what fills the ListView.
     */
    private List<CapacityAction> mActionList = new ArrayList<>();
    private List<String> mActionChList = new ArrayList<>();

    //handler
    private static CapacityActionHandler mHandler;
    /**
     * The only message kind the handler acts on; any other what value is ignored.
     */
    private static final int MSG_WHAT_ACTION            = 1;
    private CapacityActionHandler handler;

    /**
     * Static entry point for the action reply. It posts the raw bytes to whichever handler the
     * latest onCreate stored in mHandler, so parsing runs on that handler's thread rather than the
     * caller's. It relies on onCreate having set mHandler first.
     */
    public static void onCapacityAction(byte[] params) {
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_WHAT_ACTION;
        msg.obj = params;
        mHandler.sendMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_capacity_action);

        Intent intent = getIntent();
        if (intent != null) {
            mActivitySrc = intent.getStringExtra("activity");
            // Each missing int extra falls back to 0.
            nDevid = intent.getIntExtra("devid", 0);
            nHosttype = intent.getIntExtra("hosttype", 0);
            nLinkDevid = intent.getIntExtra("linkdevid", 0);
            mCid = intent.getStringExtra("cid");
            mSubsystem = intent.getIntExtra("subsystem", 0);
            mChannel = intent.getIntExtra("channel", 0);
            mDevname = intent.getStringExtra("devname");
            mReportContent = intent.getStringExtra("reportcontent");
        }

        // The handler is created on the main thread in onCreate and bound to its looper, then
        // published statically; a later instance's onCreate replaces it.
        handler = new CapacityActionHandler();
        mHandler = handler;

        Toolbar toolBar = findViewById(R.id.tool_bar_link_capacity_action);
        setSupportActionBar(toolBar);
        getSupportActionBar().setTitle(getString(R.string.link_action));//设置标题
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinkCapacityActionActivity.this.finish();
            }
        });


        ListView listView = findViewById(R.id.list_view_link_capacity_action);
        // The list starts empty and stays so until a reply is parsed.
        mAdapter = new ArrayAdapter<>(LinkCapacityActionActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, mActionChList);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row position is used directly as an index into mActionList, which holds
                // the shown actions only.
                CapacityAction capacityAction = mActionList.get(position);
                String action = capacityAction.getAction();
                // Builds a complete EventLink from the received trigger data, the linked device id
                // and the picked action, and opens LinkageActivity directly.
                if (mActivitySrc.equals(LinkCapacityEventActivity.class.getSimpleName())) {
                    Intent intent = new Intent(LinkCapacityActionActivity.this, LinkageActivity.class);
                    EventLink eventLink = new EventLink();
                    eventLink.setDevdbid(nDevid);//主设备的id号
                    eventLink.setCid(mCid);//xml中的cid
                    eventLink.setSubsystem(mSubsystem);
                    eventLink.setChannel(mChannel);
                    eventLink.setLinkdevdbid(nLinkDevid);//被联动设备的id号
                    eventLink.setLinkaction(action);
                    eventLink.setDevname(mDevname);
                    eventLink.setReportcontent(mReportContent);
                    intent.putExtra("eventlink", eventLink);
                    startActivity(intent);
                } else if (mActivitySrc.equals(LinkageActivity.class.getSimpleName())) {
                    Intent data = new Intent();
                    data.putExtra("action", action);
                    data.putExtra("linkdevid", nLinkDevid);
                    LinkCapacityActionActivity.this.setResult(Constants.RESULT_CODE_LINK_EXECUTE_TO_ACTION, data);
                    LinkCapacityActionActivity.this.finish();
                } else if (mActivitySrc.equals(LinkAddExecuteActivity.class.getSimpleName())) {
                    Intent intent = new Intent(LinkCapacityActionActivity.this, LinkRecordParamActivity.class);
                    EventLink eventLink = new EventLink();
                    eventLink.setDevdbid(nDevid);//主设备的id号
                    eventLink.setCid(mCid);//xml中的cid
                    eventLink.setSubsystem(mSubsystem);
                    eventLink.setChannel(mChannel);
                    eventLink.setLinkdevdbid(nLinkDevid);//被联动设备的id号
                    eventLink.setLinkaction(action);
                    eventLink.setDevname(mDevname);
                    eventLink.setReportcontent(mReportContent);
                    intent.putExtra("eventlink", eventLink);
                    intent.putExtra("activity", LinkCapacityActionActivity.class.getSimpleName());
                    startActivity(intent);
                }
            }
        });

        // Sends the trigger device id with the chosen device's hosttype. onCapacityAction is the
        // path by which a reply reaches the list.
        HTCloudUtil.getDevCapacityAction(nDevid, nHosttype);
    }

    /**
     * A non-static inner class, so it writes straight into this activity's lists and adapter.
     */
    private class CapacityActionHandler extends Handler {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_ACTION:
                    // Decodes with the platform default charset, which is UTF-8 on Android.
                    String params = new String((byte[]) msg.obj);
                    LogUtil.d(TAG, "动作:" + params);
                    Gson gson = new Gson();
                    // Example: if devcapacityactions holds three actions and only the second is
                    // "videorecord", the loop adds one row "视频录像" and one mActionList entry, so
                    // row 0 maps to that action.
                    CapacityActionList list = gson.fromJson(params, CapacityActionList.class);
                    List<CapacityAction> actions = list.getDevcapacityactions();
                    int size = actions.size();
                    for (int i = 0; i < size; i++) {
                        //如果动作是videorecord,要把它加到mActionChList中,列表显示;mActionList只留下显示的动作,与行一一对应
                        if (actions.get(i).getAction().equals("videorecord")) {
                            mActionList.add(actions.get(i));
                            mActionChList.add("视频录像");
                        }
                    }
                    // Called once after the loop so the list redraws a single time. Neither list
                    // is cleared first, so a second reply adds its rows after the first ones.
                    mAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }
}
