/*
 * Lists the events a device can report so the user can pick a linkage trigger. onCreate reads the
 * device extras, stores its handler in a static field and asks HTCloudUtil.getDevCapacityEvent for
 * the events. onCapacityEvent posts the raw reply bytes to that handler, which parses the
 * "devcapacityevents" JSON array into CapacityEvent objects and rebuilds the shown labels. From
 * LinkageActivity, a click returns the event's cid, subsystem, channel and reportcontent as a
 * result. From LinkAddConditionActivity, it forwards them with the device data to
 * LinkAddExecuteActivity.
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
import com.belvolix.cloud.pojo.CapacityEvent;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.belvolix.cloud.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkCapacityEventActivity extends BaseActivity {
    private static final String TAG = LinkCapacityEventActivity.class.getSimpleName();

    private int nDevid;
    private int nHosttype;
    private String mActivitySrc;
    private String mDevname;

    private ArrayAdapter<String> mAdapter;

    /**
     * Parsed events in reply order; a row position in the ListView is used directly as an index
     * here.
     */
    private List<CapacityEvent> mList = new ArrayList<>();

    /**
     * Backing list of the ArrayAdapter; each label is the matching event's reportcontent.
     */
    private List<String> mCapacityEventList = new ArrayList<>();

    //handler
    private static CapacityEventHandler mHandler;
    private static final int MSG_WHAT_CAPACITY_EVENT = 1;
    private CapacityEventHandler handler;

    /**
     * Static entry point for the event reply: posts the raw bytes to the handler stored by the
     * latest onCreate, so parsing runs on that handler's thread. It relies on mHandler having been
     * set.
     */
    public static void onCapacityEvent(byte[] params) {
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_WHAT_CAPACITY_EVENT;
        msg.obj = params;
        mHandler.sendMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_capacity_event);

        Intent intent = getIntent();
        if (intent != null) {
            mActivitySrc = intent.getStringExtra("activity");
            nDevid = intent.getIntExtra("devid", 0);
            // Missing extras fall back to 0. The hosttype is used both for the request below and
            // in what is forwarded to LinkAddExecuteActivity.
            nHosttype = intent.getIntExtra("hosttype", 0);
            mDevname = intent.getStringExtra("devname");

        }
        LogUtil.d(TAG, "hosttype = " + nHosttype);

        handler = new CapacityEventHandler();
        // Published statically so onCapacityEvent can reach this screen; a later instance's
        // onCreate replaces it.
        mHandler = handler;

        Toolbar toolBar = findViewById(R.id.tool_bar_link_capacity_event);
        setSupportActionBar(toolBar);
        getSupportActionBar().setTitle(getString(R.string.event));//设置标题
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinkCapacityEventActivity.this.finish();
            }
        });

        ListView listView = findViewById(R.id.list_view_capacity_event);
        mAdapter = new ArrayAdapter<>(LinkCapacityEventActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, mCapacityEventList);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                CapacityEvent capacityEvent = mList.get(position);
                // The result carries only the four event fields under
                // RESULT_CODE_LINKAEG_TO_CONDITION; the device id and name are not included.
                if (mActivitySrc.equals(LinkageActivity.class.getSimpleName())) {
                    Intent data = new Intent();
                    data.putExtra("cid", capacityEvent.getCid());
                    data.putExtra("subsystem", capacityEvent.getSubsystem());
                    data.putExtra("channel", capacityEvent.getChannel());
                    data.putExtra("reportcontent", capacityEvent.getReportcontent());
                    LinkCapacityEventActivity.this.setResult(Constants.RESULT_CODE_LINKAEG_TO_CONDITION, data);
                    LinkCapacityEventActivity.this.finish();
                } else if (mActivitySrc.equals(LinkAddConditionActivity.class.getSimpleName())) {
                    Intent data = new Intent(LinkCapacityEventActivity.this, LinkAddExecuteActivity.class);
                    data.putExtra("devid", nDevid);
                    data.putExtra("hosttype", nHosttype);
                    data.putExtra("cid", capacityEvent.getCid());
                    data.putExtra("subsystem", capacityEvent.getSubsystem());
                    data.putExtra("channel", capacityEvent.getChannel());
                    data.putExtra("reportcontent", capacityEvent.getReportcontent());
                    data.putExtra("devname", mDevname);
                    data.putExtra("activity", LinkCapacityEventActivity.class.getSimpleName());
                    startActivity(data);
                }
            }
        });

        // Requests the device's events; onCapacityEvent is the path by which a reply reaches the
        // list.
        HTCloudUtil.getDevCapacityEvent(nDevid, nHosttype);
    }

    class CapacityEventHandler extends Handler {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_CAPACITY_EVENT:
                    // Decodes with the platform default charset, which is UTF-8 on Android.
                    String params = new String((byte[]) msg.obj);
                    LogUtil.d(TAG, "联动事件:" + params);
                    try {
                        JSONObject jsonObject = new JSONObject(params);
                        // getJSONArray throws JSONException if the key is missing or not an array,
                        // so nothing is added to mList for that reply.
                        JSONArray jsonArray = jsonObject.getJSONArray("devcapacityevents");
                        int len = jsonArray.length();
                        for (int i = 0; i < len; i++) {
                            CapacityEvent event = new CapacityEvent();
                            JSONObject object = jsonArray.getJSONObject(i);
                            // Each field is copied only if its key is present; absent ones keep
                            // CapacityEvent's own defaults. For example, {"cid":…,"channel":2}
                            // sets cid and channel only. getString and getInt throw on values of
                            // the wrong type, which ends the loop.
                            if (object.has("cid")) {
                                event.setCid(object.getString("cid"));
                            }
                            if (object.has("reportcontent")) {
                                event.setReportcontent(object.getString("reportcontent"));
                            }
                            if (object.has("subsystem")) {
                                event.setSubsystem(object.getInt("subsystem"));
                            }
                            if (object.has("channel")) {
                                event.setChannel(object.getInt("channel"));
                            }
                            // Appended per array element, so mList keeps the reply's order.
                            mList.add(event);
                        }
                    } catch (JSONException e) {
                        // The error is only logged; events added before the failing element stay
                        // in mList and are still shown.
                        e.printStackTrace();
                    }
                    // This runs even after a JSONException, rebuilding one label per entry in
                    // mList, so the two lists stay the same length and row positions keep matching
                    // mList. mList is only appended to, so a repeated reply duplicates every row.
                    mCapacityEventList.clear();
                    int size = mList.size();
                    for (int i = 0; i < size; i++) {
                        CapacityEvent capacityEvent = mList.get(i);
                        mCapacityEventList.add(capacityEvent.getReportcontent());
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }
}
