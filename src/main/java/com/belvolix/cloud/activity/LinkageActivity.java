/*
 * Lets the user edit one event linkage, a trigger condition on a device paired with an action,
 * which arrives as the "eventlink" parcel and is kept in mEventLink. Tapping the condition or
 * action row opens a child screen with startActivityForResult, and onActivityResult copies what it
 * returns back into mEventLink and refreshes the row. The save menu item sends the linkage as an
 * add or an update through HTCloudUtil. The server reply reaches the static onAddEventLink or
 * onUpdateEventLink, which hand the bytes to the handler bound to the newest screen; it parses an
 * ErrorResult, shows a toast and closes screens.
 */
package com.belvolix.cloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.belvolix.cloud.R;
import com.belvolix.cloud.base.ActivityCollector;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.common.Constants;
import com.belvolix.cloud.fragment.HomeFragment;
import com.belvolix.cloud.pojo.DevBind;
import com.belvolix.cloud.pojo.ErrorResult;
import com.belvolix.cloud.pojo.EventLink;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.google.gson.Gson;

public class LinkageActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "LinkageActivity";
    private TextView tvConditionText;
    private ImageView ivConditionImg;
    private TextView tvExecuteText;
    private ImageView ivExecuteImg;
    /**
     * Host type of the device that owns the linkage, looked up in onCreate; stays 0 when no device
     * in the list matches, and is forwarded unchanged to both child screens.
     */
    private int nHosttype;

    /**
     * The linkage being edited; every child-screen result is written into this object and saveLink
     * sends its fields, with a dbid of 0 meaning it has not been stored yet.
     */
    private EventLink mEventLink;

    /**
     * Message codes that tell dispatchMessage whether the bytes are a reply to an add or to an
     * update.
     */
    private static final int MSG_WHAT_ADD_EVENT_LINK = 1;
    private static final int MSG_WHAT_UPDATE_EVENT_LINK = 2;

    /**
     * Static so that the static callbacks can reach an instance. Each onCreate overwrites it, so
     * replies go to the most recently created screen. onDestroy clears it, and the callbacks drop
     * a reply while it is null.
     */
    private static LinkageHandler mHandler;
    /**
     * This screen's own handler, kept so onDestroy can clear only its messages and reset mHandler
     * only while the static still points at it.
     */
    private LinkageHandler handler ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linkage);
        Intent intent = getIntent();
        if(intent != null){
            mEventLink = intent.getParcelableExtra("eventlink");
            // Relies on HomeFragment.thiz.deviceList being filled already; the first device whose
            // db id equals the linkage's devdbid supplies the host type.
            int nSize = HomeFragment.thiz.deviceList.size();
            for(int i = 0; i< nSize; ++i){
                DevBind.Device device = HomeFragment.thiz.deviceList.get(i);
                if(device.getDevdbid() == mEventLink.getDevdbid()){
                    nHosttype = device.getHosttype();
                    break;
                }
            }
        }
        // Created on the main thread in onCreate, so replies posted from any thread are handled on
        // the main thread, where toasts and finish are allowed.
        handler = new LinkageHandler();
        mHandler = handler;
        Toolbar toolbar = findViewById(R.id.tool_bar_linkage);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(mEventLink.getDevname());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        LinearLayout ll_linkage_condition = findViewById(R.id.ll_linkage_condition);
        LinearLayout ll_linkage_execute = findViewById(R.id.ll_linkage_execute);
        tvConditionText = findViewById(R.id.tv_linkage_text_condition);
        ivConditionImg = findViewById(R.id.iv_linkage_img_condition);
        tvExecuteText = findViewById(R.id.tv_linkage_text_execute);
        ivExecuteImg = findViewById(R.id.iv_linkage_img_execute);

        ll_linkage_condition.setOnClickListener(this);
        ll_linkage_execute.setOnClickListener(this);

        tvConditionText.setText(mEventLink.getReportcontent());
        ivConditionImg.setImageResource(R.drawable.link_alarm);
        // Runs after the views are bound above, since showExecute writes into tvExecuteText and
        // ivExecuteImg.
        showExecute(mEventLink.getLinkaction());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Late replies are dropped; a newer screen keeps its own handler.
        handler.removeCallbacksAndMessages(null);
        if (mHandler == handler) {
            mHandler = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_linkage_condition:{
                // The condition screen gets the device id, host type, name and the caller's simple
                // name, and answers under the condition request code.
                Intent intent = new Intent(LinkageActivity.this, LinkCapacityEventActivity.class);
                intent.putExtra("devid", mEventLink.getDevdbid());
                intent.putExtra("hosttype", nHosttype);
                intent.putExtra("devname", mEventLink.getDevname());
                intent.putExtra("activity", LinkageActivity.class.getSimpleName());
                startActivityForResult(intent, Constants.REQUEST_CODE_LINKAEG_TO_CONDITION);
            }
            break;
            case R.id.ll_linkage_execute:{
                // 根据联动动作类型判断跳转页面
                if(mEventLink != null) {
                    // Only these three action strings open a screen; tapping the row with any
                    // other action does nothing.
                    switch (mEventLink.getLinkaction()) {
                        case "smsnotify":
                        case "telnotify": {
                            // SMS and phone share one screen, which also gets the current cid and
                            // report text so it can show the chosen condition.
                            Intent intent = new Intent(LinkageActivity.this, LinkAddExecuteActivity.class);
                            intent.putExtra("devid", mEventLink.getDevdbid());
                            intent.putExtra("hosttype", nHosttype);
                            intent.putExtra("devname", mEventLink.getDevname());
                            intent.putExtra("cid", mEventLink.getCid());
                            intent.putExtra("reportcontent", mEventLink.getReportcontent());
                            intent.putExtra("activity", LinkageActivity.class.getSimpleName());
                            startActivityForResult(intent, Constants.REQUEST_CODE_LINKAEG_TO_EXECUTE);
                        }
                        break;
                        case "videorecord": {
                            Intent intent = new Intent(LinkageActivity.this, LinkRecordParamActivity.class);
                            intent.putExtra("activity", LinkageActivity.class.getSimpleName());
                            // The record-parameter screen receives the whole linkage parcel rather
                            // than single fields.
                            intent.putExtra("eventlink", mEventLink);
                            startActivityForResult(intent, Constants.REQUEST_CODE_LINKAGE_TO_RECORD_PARAM);
                        }
                            break;
                    }
                }
            }
            break;
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result is applied only when both request and result codes match, so a cancelled child
        // screen leaves mEventLink untouched. A condition result replaces cid, subsystem and
        // channel together, with missing ints read as 0.
        if(requestCode == Constants.REQUEST_CODE_LINKAEG_TO_CONDITION && resultCode == Constants.RESULT_CODE_LINKAEG_TO_CONDITION){//联动-条件
            String reportcontent = data.getStringExtra("reportcontent");
            String cid = data.getStringExtra("cid");
            int subsystem = data.getIntExtra("subsystem", 0);
            int channel = data.getIntExtra("channel", 0);
            mEventLink.setReportcontent(reportcontent);
            mEventLink.setCid(cid);
            mEventLink.setSubsystem(subsystem);
            mEventLink.setChannel(channel);
            tvConditionText.setText(reportcontent);
        }else if(requestCode == Constants.REQUEST_CODE_LINKAEG_TO_EXECUTE && resultCode == Constants.RESULT_CODE_LINKAEG_TO_EXECUTE){//联动-执行
            // The device to act comes with a device action; phone and SMS carry none, so 0.
            // actionparam keeps its earlier value.
            String action = data.getStringExtra("action");
            mEventLink.setLinkaction(action);
            mEventLink.setLinkdevdbid(data.getIntExtra("linkdevid", 0));
            showExecute(action);
        }else if(requestCode == Constants.REQUEST_CODE_LINKAGE_TO_RECORD_PARAM && resultCode == Constants.RESULT_CODE_LINKAGE_TO_RECORD_PARAM){
            String actionparam = data.getStringExtra("actionparam");
            mEventLink.setActionparam(actionparam);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu holds the save item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_linkage, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.linkage_save) {
            saveLink();
        }
        // Returns true for every item, so no item is passed on to the superclass.
        return true;
    }

    /**
     * Maps the action string to a label and icon. An unknown action leaves both views as they
     * were. For videorecord the label is the linked device's name plus a suffix; when no device
     * matches, the name is empty and the label starts with a space.
     */
    private void showExecute(String action){
        switch (action){
            case "smsnotify":
                tvExecuteText.setText("短信通知");
                ivExecuteImg.setImageResource(R.drawable.link_sms);
                break;
            case "telnotify":
                tvExecuteText.setText("电话通知");
                ivExecuteImg.setImageResource(R.drawable.link_phone);
                break;
            case "videorecord":
                String devname = "";
                if(mEventLink != null){
                    // Matches on linkdevdbid, the device that records, not on devdbid, the device
                    // that raises the event.
                    int nSize = HomeFragment.thiz.deviceList.size();
                    for(int i = 0; i< nSize; ++i){
                        DevBind.Device device = HomeFragment.thiz.deviceList.get(i);
                        if(device.getDevdbid() == mEventLink.getLinkdevdbid()){
                            devname = device.getDevname();
                            break;
                        }
                    }
                }
                tvExecuteText.setText(devname + " 视频录像");
                ivExecuteImg.setImageResource(R.drawable.link_record);
                break;
        }
    }

    /**
     * Picks add or update from dbid: 0 sends a new linkage, any other value updates that record.
     * The outcome arrives later through onAddEventLink or onUpdateEventLink; a thrown exception is
     * only logged, so the screen stays open.
     */
    private void  saveLink(){
        if(mEventLink != null){
            LogUtil.d(TAG, "id:" + mEventLink.getDbid()
                    + "," + mEventLink.getDevdbid()
                    + "," + mEventLink.getDevname()
                    + "," + mEventLink.getCid()
                    + "," + mEventLink.getReportcontent()
                    + "," + mEventLink.getLinkdevdbid()
                    + "," + mEventLink.getLinkaction()
                    + "," + mEventLink.getActionparam()
            );
            // A null actionparam is sent as an empty string, e.g. a new SMS linkage saves with
            // actionparam "".
            String actionparam = "";
            if(mEventLink.getActionparam() != null){
                actionparam = mEventLink.getActionparam();
            }
            if(mEventLink.getDbid() == 0){
                LogUtil.d(TAG, "action:" + mEventLink.getLinkaction());
               try {
                   HTCloudUtil.saveEventLink(mEventLink.getDevdbid(), mEventLink.getCid(), mEventLink.getSubsystem(), mEventLink.getChannel(), mEventLink.getLinkdevdbid(), mEventLink.getLinkaction(), 1, actionparam);
               }catch (Exception e){
                   e.printStackTrace();
                   LogUtil.e(TAG,"save 保存联动错误:" + e.getMessage());
               }
            }else{
                LogUtil.d(TAG, "updateEventLink : " + actionparam);
                try{
                    HTCloudUtil.updateEventLink(mEventLink.getDbid(), mEventLink.getDevdbid(), mEventLink.getCid(), mEventLink.getSubsystem(), mEventLink.getChannel(), mEventLink.getLinkdevdbid(), mEventLink.getLinkaction(), actionparam);
                }catch (Exception e){
                    e.printStackTrace();
                    LogUtil.e(TAG,"update 保存联动错误:" + e.getMessage());
                }
            }
        }
    }

    public static void onAddEventLink(byte[] bytes){
        // Reads the static once into a local, so an onDestroy that clears mHandler between the
        // check and the send cannot leave a null to call.
        LinkageHandler handler = mHandler;
        if (handler == null) {
            return;
        }
        Message message = handler.obtainMessage();
        message.what = MSG_WHAT_ADD_EVENT_LINK;
        message.obj = bytes;
        handler.sendMessage(message);
    }

    public static void onUpdateEventLink(byte[] bytes){
        // Same hand-off as onAddEventLink, tagged as an update reply.
        LinkageHandler handler = mHandler;
        if (handler == null) {
            return;
        }
        Message message = handler.obtainMessage();
        message.what = MSG_WHAT_UPDATE_EVENT_LINK;
        message.obj = bytes;
        handler.sendMessage(message);
    }

    /**
     * An inner, non-static class, so it can reach LinkageActivity.this for toasts and finish.
     */
    class LinkageHandler extends Handler {
        public LinkageHandler() {
        }

        // The looper argument is not passed on; the handler uses the current thread's looper.
        public LinkageHandler(Looper looper) {
        }

        @Override
        public void dispatchMessage(Message msg) {
            // Overrides dispatchMessage rather than handleMessage, so every message lands here,
            // and msg.obj must be the JSON reply bytes; they are parsed once before the switch.
            Gson gson = new Gson();
            ErrorResult errorResult = gson.fromJson(new String((byte[]) msg.obj), ErrorResult.class);
            switch (msg.what) {
                case MSG_WHAT_ADD_EVENT_LINK: {
                    // Code 0 means success, 1062 gets its own duplicate-add message, and any other
                    // code is shown in the toast.
                    if(errorResult.getError_code() == 0){
                        Toast.makeText(LinkageActivity.this, "恭喜您,添加成功", Toast.LENGTH_SHORT).show();
                    }else if(errorResult.getError_code() == 1062){
                        Toast.makeText(LinkageActivity.this, "添加失败,您重复添加啦", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(LinkageActivity.this, "添加失败:" + errorResult.getError_code(), Toast.LENGTH_SHORT).show();
                    }
                    // After any add reply, whatever the code, every activity held by
                    // ActivityCollector is finished, not just this screen.
                    ActivityCollector.finishAllActivities();
                }
                    break;
                case MSG_WHAT_UPDATE_EVENT_LINK: {
                    if(errorResult.getError_code() == 0){
                        Toast.makeText(LinkageActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(LinkageActivity.this, "修改失败" , Toast.LENGTH_SHORT).show();
                    }
                    // An update reply closes only this screen, returning to the one that opened
                    // it.
                    LinkageActivity.this.finish();
                }
                    break;
                default:
                    break;
            }
        }
    }
}
