/*
 * Shows which accounts a device is shared with and lets the user share it, edit a share or delete
 * one. The device arrives as a parcelable in the intent. onResume requests its bind states, and
 * the reply comes back through the static callbacks, which post to the static mHandler.
 * DevBindStateHandler parses the JSON with Gson and refreshes the adapter. Menu and row actions
 * open EditDevBindActivity or send a delete request, each gated on a power type of 0.
 */
package com.belvolix.cloud.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.belvolix.cloud.R;
import com.belvolix.cloud.adapter.DevBindStateAdapter;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.pojo.DevBind;
import com.belvolix.cloud.pojo.DevBindState;
import com.belvolix.cloud.pojo.ErrorResult;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class DevBindStateActivity extends BaseActivity {

    private static final String TAG = "DevBindStateActivity";

    /**获取设备绑定状态*/
    private static final int MSG_WHAT_GET_DEV_BIND_STATE = 1;
    /**删除设备绑定*/
    private static final int MSG_WHAT_DEL_DEV_BIND_STATE = 2;
    /**
     * Static so the static callbacks can reach it. Each onCreate replaces it with the newest
     * instance's handler, and a callback must not run before that.
     */
    private static DevBindStateHandler mHandler;

    private DevBindStateHandler mStateHandler;

    private ListView mListView;
    private DevBindStateAdapter mAdapter;
    private List<DevBindState.DeviceState> mDevBindStateList = new ArrayList<>();

    /**
     * Read from the intent's "device_data" extra. onCreate uses it for the toolbar title without a
     * null check, so callers must supply it.
     */
    private DevBind.Device mDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_bind_state);

        Intent intent = getIntent();
        if (intent != null) {
            mDevice = intent.getParcelableExtra("device_data");
        }

        mStateHandler = new DevBindStateHandler();
        mHandler = mStateHandler;

        Toolbar toolbar = findViewById(R.id.tool_bar_dev_bind_state);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(mDevice.getDevname());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mListView = findViewById(R.id.list_view_dev_bind_state);

        mAdapter = new DevBindStateAdapter(this, mDevBindStateList);
        mListView.setAdapter(mAdapter);
        mAdapter.setDevBindStateListener(new DevBindStateAdapter.DevBindStateListener() {
            @Override
            public void onModify(View view, int position) {
                DevBindState.DeviceState devBindState = mDevBindStateList.get(position);
                // Rows whose power type is 0 can be neither edited nor deleted. Only other rows
                // open the edit screen with type 2 and the row's data.
                if (devBindState.getPowertype() == 0) {
                    Toast.makeText(DevBindStateActivity.this, getString(R.string.can_not_mod_power_dev), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(DevBindStateActivity.this, EditDevBindActivity.class);
                    intent.putExtra("devbindstate_edit_type", 2);
                    intent.putExtra("device_data", mDevice);
                    intent.putExtra("devbindstate_data", devBindState);
                    startActivity(intent);
                }
            }

            @Override
            public void onDelete(View view, int position) {
                DevBindState.DeviceState devBindState = mDevBindStateList.get(position);
                if (devBindState.getPowertype() == 0) {
                    Toast.makeText(DevBindStateActivity.this, getString(R.string.can_not_del_power_dev), Toast.LENGTH_SHORT).show();
                } else {
                    int dbId = devBindState.getDbid();
                    // Sends the row's dbid. The reply arrives through delDevBindStateCallback.
                    HTCloudUtil.delDevBind(dbId, 2);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches the bind states on every resume, which also picks up changes made in
        // EditDevBindActivity.
        if (mDevice != null) {
            HTCloudUtil.getDevBindState(mDevice.getDevdbid(), mDevice.getDevtype());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.share) {
            // Sharing is allowed only when the device itself has power type 0. It opens the edit
            // screen with type 1 and no row data.
            if (mDevice.getPowertype() == 0) {
                Intent intent = new Intent(DevBindStateActivity.this, EditDevBindActivity.class);
                intent.putExtra("devbindstate_edit_type", 1);
                intent.putExtra("device_data", mDevice);
                startActivity(intent);
            } else {
                Toast.makeText(DevBindStateActivity.this, getString(R.string.power_type_zero), Toast.LENGTH_SHORT).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("HandlerLeak")
    private class DevBindStateHandler extends Handler {

        public DevBindStateHandler() {
        }

        public DevBindStateHandler(Looper looper) {
        }

        /**
         * Overrides dispatchMessage rather than handleMessage, so every message sent to this
         * handler is processed here directly.
         */
        @Override
        public void dispatchMessage(Message msg) {
            String json;
            switch (msg.what) {
                case MSG_WHAT_GET_DEV_BIND_STATE:
                    json = new String((byte[])msg.obj);
                    LogUtil.d(TAG, "授权设备:" + json);
                    DevBindState result = new Gson().fromJson(json, DevBindState.class);
                    // Replaces the list reference, so later adapter positions index into this
                    // reply's states.
                    mDevBindStateList = result.getStates();
                    mAdapter.update(mDevBindStateList);
                    break;
                case MSG_WHAT_DEL_DEV_BIND_STATE:
                    json = new String((byte[])msg.obj);
                    ErrorResult er = new Gson().fromJson(json, ErrorResult.class);
                    // Shows only a result message and leaves the rows unchanged. They are
                    // refreshed by the request made in onResume.
                    if (er.getError_code() == 0) {
                        Toast.makeText(DevBindStateActivity.this, getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(DevBindStateActivity.this, getString(R.string.delete_fail), Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Both callbacks wrap the reply bytes in a tagged message and post it to mHandler. Parsing and
     * UI work then run on the handler's thread.
     */
    public static void devBindStateCallback(byte[] data) {
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_WHAT_GET_DEV_BIND_STATE;
        msg.obj = data;
        mHandler.sendMessage(msg);
    }

    /**
     * Reply to delDevBind. The handler reports success or failure from error_code.
     */
    public static void delDevBindStateCallback(byte[] data) {
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_WHAT_DEL_DEV_BIND_STATE;
        msg.obj = data;
        mHandler.sendMessage(msg);
    }
}
