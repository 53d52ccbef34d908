/*
 * Lets the user choose what a linkage does once its trigger event fires: a phone notification, an
 * SMS notification, or an action on one of the listed devices. The "activity" extra names the
 * caller and picks the behaviour. From LinkageActivity, the chosen action goes back as result
 * RESULT_CODE_LINKAEG_TO_EXECUTE, either at once for phone or SMS or by relaying
 * LinkCapacityActionActivity's result in onActivityResult. From LinkCapacityEventActivity, phone
 * or SMS builds a complete EventLink for LinkageActivity. Device rows move forward to
 * LinkCapacityActionActivity. Extras read in onCreate are copied into every outgoing intent or
 * EventLink.
 */
package com.belvolix.cloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvolix.cloud.R;
import com.belvolix.cloud.adapter.DeviceLinkAdapter;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.common.Constants;
import com.belvolix.cloud.fragment.HomeFragment;
import com.belvolix.cloud.pojo.DevBind;
import com.belvolix.cloud.pojo.EventLink;
import com.belvolix.cloud.utils.LogUtil;

import java.util.List;

/**
 * Acts as the click listener for the phone and SMS rows only; device rows are handled by the
 * adapter's DeviceLinkListener set in onCreate.
 */
public class LinkAddExecuteActivity extends BaseActivity implements View.OnClickListener{

    private String TAG = LinkAddExecuteActivity.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private DeviceLinkAdapter mAdapter;
    /**
     * Holds the same list object as HomeFragment.thiz.deviceList, so adapter positions index
     * straight into the home screen's device list.
     */
    private List<DevBind.Device> mDeviceList;

    /**
     * Simple class name of the screen that opened this one; each click branch compares it with
     * equals to decide between returning a result and moving forward.
     */
    private String mActivitySrc;
    private int nDevid;
    private int nHosttype;
    private String mCid;
    private int mSubsystem;
    private int mChannel;
    private String mReportContent;
    private String mDevname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_add_execute);

        Intent intent = getIntent();
        if (intent != null) {
            mActivitySrc = intent.getStringExtra("activity");
            // The default is the field itself, which is still 0 at this point, so a missing extra
            // gives 0, the same as for hosttype.
            nDevid = intent.getIntExtra("devid", nDevid);
            nHosttype = intent.getIntExtra("hosttype", nHosttype);
            mCid = intent.getStringExtra("cid");
            mSubsystem = intent.getIntExtra("subsystem", 0);
            mChannel = intent.getIntExtra("channel", 0);
            mReportContent = intent.getStringExtra("reportcontent");
            mDevname = intent.getStringExtra("devname");
        }

        Toolbar toolBar = findViewById(R.id.tool_bar_link_add_execute);
        setSupportActionBar(toolBar);
        getSupportActionBar().setTitle(getString(R.string.choose_execute));//设置标题
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinkAddExecuteActivity.this.finish();
            }
        });

        LinearLayout layoutPhone = findViewById(R.id.layout_item_setting_link_add_execute_phone);
        LinearLayout layoutSms = findViewById(R.id.layout_item_setting_link_add_execute_sms);
        layoutPhone.setOnClickListener(this);
        layoutSms.setOnClickListener(this);

        mRecyclerView = findViewById(R.id.recycler_view_link_add_execute);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(manager);

        // Reads the static HomeFragment.thiz reference.
        mDeviceList = HomeFragment.thiz.deviceList;
        mAdapter = new DeviceLinkAdapter(LinkAddExecuteActivity.this, mDeviceList);
        mAdapter.setDeviceLinkListener(new DeviceLinkAdapter.DeviceLinkListener() {
            @Override
            public void onItemLongClick(View view, int position) {

            }

            @Override
            public void onItemClick(View view, int position) {
                DevBind.Device device = mDeviceList.get(position);
                // Only devices whose powertype is 0 can become linkage targets; any other value
                // only shows a toast and starts nothing.
                if (device.getPowertype() != 0) {
                    Toast.makeText(LinkAddExecuteActivity.this, "您没有权限给'" + device.getDevname() + "'添加联动", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(LinkAddExecuteActivity.this, LinkCapacityActionActivity.class);
                    LogUtil.d(TAG, " 主设备:" + nDevid + ", 联动设备:" + device.getDevdbid());
                    // devid stays the triggering device while the chosen device travels as
                    // linkdevid; LinkCapacityActionActivity queries actions with this devid
                    // together with the chosen device's hosttype.
                    intent.putExtra("devid", nDevid);
                    intent.putExtra("hosttype", device.getHosttype());// 使用选中的联动设备的hosttype
                    intent.putExtra("cid", mCid);
                    intent.putExtra("subsystem", mSubsystem);
                    intent.putExtra("channel", mChannel);
                    intent.putExtra("linkdevid", device.getDevdbid());//联动设备
                    intent.putExtra("devname", mDevname);
                    intent.putExtra("reportcontent", mReportContent);
                    // From LinkageActivity, LinkCapacityActionActivity returns the action as
                    // result 112 (see onActivityResult). Otherwise it continues to
                    // LinkRecordParamActivity.
                    if (mActivitySrc.equals(LinkageActivity.class.getSimpleName())) {
                        intent.putExtra("activity", LinkageActivity.class.getSimpleName());
                        // The request code is matched in onActivityResult, so the action chosen on
                        // the next screen can be relayed back to LinkageActivity.
                        startActivityForResult(intent, Constants.REQUEST_CODE_LINK_EXECUTE_TO_ACTION);
                    } else {
                        intent.putExtra("activity", LinkAddExecuteActivity.class.getSimpleName());
                        startActivity(intent);
                    }
                }
            }
        });

        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View view) {
        // Dispatches only on the two notification rows; any other view falls to default and does
        // nothing.
        switch (view.getId()) {
            case R.id.layout_item_setting_link_add_execute_phone:
                // LinkageActivity reads the "action" extra. A phone choice needs no device, so
                // only "telnotify" goes back and this screen closes.
                if (mActivitySrc.equals(LinkageActivity.class.getSimpleName())) {
                    Intent intent = new Intent();
                    intent.putExtra("action", "telnotify");
                    LinkAddExecuteActivity.this.setResult(Constants.RESULT_CODE_LINKAEG_TO_EXECUTE, intent);
                    LinkAddExecuteActivity.this.finish();
                } else if (mActivitySrc.equals(LinkCapacityEventActivity.class.getSimpleName())) {
                    Intent intent = new Intent(LinkAddExecuteActivity.this, LinkageActivity.class);
                    EventLink eventLink = new EventLink();
                    eventLink.setDevdbid(nDevid);
                    eventLink.setCid(mCid);
                    eventLink.setSubsystem(mSubsystem);
                    eventLink.setChannel(mChannel);
                    // A notification action targets no linked device, so linkdevdbid is 0.
                    eventLink.setLinkdevdbid(0);
                    eventLink.setLinkaction("telnotify");
                    eventLink.setDevname(mDevname);
                    eventLink.setReportcontent(mReportContent);
                    intent.putExtra("eventlink", eventLink);
                    startActivity(intent);
                }
                break;
            // Mirrors the phone branch exactly, except that the action string is "smsnotify".
            case R.id.layout_item_setting_link_add_execute_sms:
                if (mActivitySrc.equals(LinkageActivity.class.getSimpleName())) {
                    Intent intent = new Intent();
                    intent.putExtra("action", "smsnotify");
                    LinkAddExecuteActivity.this.setResult(Constants.RESULT_CODE_LINKAEG_TO_EXECUTE, intent);
                    LinkAddExecuteActivity.this.finish();
                } else if (mActivitySrc.equals(LinkCapacityEventActivity.class.getSimpleName())) {
                    Intent intent = new Intent(LinkAddExecuteActivity.this, LinkageActivity.class);
                    EventLink eventLink = new EventLink();
                    eventLink.setDevdbid(nDevid);
                    eventLink.setCid(mCid);
                    eventLink.setSubsystem(mSubsystem);
                    eventLink.setChannel(mChannel);
                    eventLink.setLinkdevdbid(0);
                    eventLink.setLinkaction("smsnotify");
                    eventLink.setDevname(mDevname);
                    eventLink.setReportcontent(mReportContent);
                    intent.putExtra("eventlink", eventLink);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both codes must match: the request started from a device row and the result
        // LinkCapacityActionActivity sets in its LinkageActivity branch. data carries "action" and
        // "linkdevid" and goes up unchanged under the same result code as phone and SMS, so
        // LinkageActivity gets one result code for all three kinds of choice. A plain back from
        // the action screen sets no matching result and leaves this screen open.
        if (requestCode == Constants.REQUEST_CODE_LINK_EXECUTE_TO_ACTION && resultCode == Constants.RESULT_CODE_LINK_EXECUTE_TO_ACTION) {
            setResult(Constants.RESULT_CODE_LINKAEG_TO_EXECUTE, data);
            finish();
        }
    }
}
