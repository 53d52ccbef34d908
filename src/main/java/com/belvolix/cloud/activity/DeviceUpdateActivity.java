/*
 * Shows a bound device's current firmware version and any newer one offered, and lets the user
 * start an upgrade whose progress fills a donut ring. onCreate takes the device from the intent,
 * publishes its handler through the static mHandler and asks for a version check. The two static
 * callbacks wrap incoming results into messages for that handler, which parses the JSON bytes with
 * Gson and updates the views. An upgrade is requested only for a device whose powertype is 0, and
 * progress replies apply only when their devdbid matches the shown device.
 */
package com.belvolix.cloud.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.belvolix.cloud.R;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.pojo.DevBind;
import com.belvolix.cloud.pojo.DevUpgrade;
import com.belvolix.cloud.pojo.DevUpgradeCheck;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.belvolix.cloud.view.StateButton;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.gson.Gson;

public class DeviceUpdateActivity extends BaseActivity {
    private static final String TAG = DeviceUpdateActivity.class.getSimpleName();
    /**
     * The message codes let one handler tell a version-check reply (1) from an upgrade-progress
     * reply (2).
     */
    private static final int MSG_WHAT_DEV_UPGRADE_CHECK = 1;
    private static final int MSG_WHAT_DEV_UPGRADE_RSP = 2;
    private DeviceUpdateHandler mUpdateHandler;
    /**
     * The static copy lets the static callbacks reach the handler of the most recently created
     * screen until that screen is destroyed. While it is null, both callbacks drop their results.
     */
    @SuppressLint("StaticFieldLeak")
    private static DeviceUpdateHandler mHandler;
    /**
     * Read from the "device_data" extra; while it is null, no check is requested and the button
     * does nothing.
     */
    private DevBind.Device mDevice;
    private DonutProgress mDonutProgress;
    private StateButton mBtnUpdate;
    private DevUpgradeCheck mDevUpgradeCheck;
    private DevUpgrade mDevUpgrade;
    private TextView tvCurrentVersion, tvNewVersion, tvDescribe, tvNewVersionMsg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_update);
        Intent intent = getIntent();
        if (intent != null) {
            mDevice = intent.getParcelableExtra("device_data");
        }
        // A no-argument Handler binds to the looper of the thread that creates it, here the main
        // thread, so messages sent from any thread are handled where views may be touched.
        mUpdateHandler = new DeviceUpdateHandler();
        mHandler = mUpdateHandler;
        final Toolbar toolbar = findViewById(R.id.tool_bar_device_update);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.device_update));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mDonutProgress = findViewById(R.id.donut_progress_device_update);
        tvDescribe = findViewById(R.id.tv_version_describe_device_update);
        tvCurrentVersion = findViewById(R.id.tv_current_version_device_update);
        tvNewVersion = findViewById(R.id.tv_new_version_device_update);
        tvNewVersionMsg = findViewById(R.id.tv_new_version_msg_device_update);
        mBtnUpdate = findViewById(R.id.state_button_device_update);

        mBtnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A nonzero powertype blocks the request and shows a toast instead; only powertype
                // 0 sends devUpgradeReq with the device's database id and type.
                if (mDevice!=null){
                    if (mDevice.getPowertype()!=0){
                        Toast.makeText(DeviceUpdateActivity.this,getString(R.string.no_dev_update_power),Toast.LENGTH_SHORT).show();
                    }else{
                        HTCloudUtil.devUpgradeReq(mDevice.getDevdbid(), mDevice.getDevtype());
                    }
                }
            }
        });
        // The reply to this first check arrives later through devUpgradeCheckCallback, which fills
        // the version texts and decides whether the button is visible.
        if (mDevice != null) {
            HTCloudUtil.devUpgradeCheck(mDevice.getDevdbid(), mDevice.getDevtype());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Late results are dropped; a newer screen keeps its own handler.
        if (mHandler == mUpdateHandler) {
            mHandler = null;
        }
    }

    @SuppressLint("HandlerLeak")
    private class DeviceUpdateHandler extends Handler{
        public DeviceUpdateHandler() {}

        public DeviceUpdateHandler(Looper looper) {}

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_DEV_UPGRADE_CHECK: {
                    // arg1 carries the callback's ret; zero or negative results are ignored and
                    // the views stay as they were. The bytes are decoded with the platform default
                    // charset.
                    if (msg.arg1 > 0) {
                        String result = new String((byte[]) msg.obj);
                        LogUtil.d(TAG, "版本号:" + result);
                        Gson gson = new Gson();
                        mDevUpgradeCheck = gson.fromJson(result, DevUpgradeCheck.class);
                        // A fwfileenable of 0 means no firmware file is offered: the button is
                        // hidden with INVISIBLE, which keeps its space in the layout, and the
                        // new-version texts are cleared. Any other value shows the button, the
                        // offered version and its message.
                        if (mDevUpgradeCheck.getFwfileenable() == 0) {
                            mBtnUpdate.setVisibility(View.INVISIBLE);
                            tvCurrentVersion.setText(getString(R.string.current_version) + mDevUpgradeCheck.getDevversion());
                            tvNewVersion.setText("");
                            tvNewVersionMsg.setText("");
                        } else {
                            mBtnUpdate.setVisibility(View.VISIBLE);
                            tvCurrentVersion.setText(getString(R.string.current_version) + mDevUpgradeCheck.getDevversion());
                            tvNewVersion.setText(getString(R.string.new_version) + mDevUpgradeCheck.getFwfileversion());
                            tvNewVersionMsg.setText(mDevUpgradeCheck.getFwfilemsg());
                        }
                    }
                }
                break;
                case MSG_WHAT_DEV_UPGRADE_RSP: {
                    if (msg.arg1 > 0) {
                        String result = new String((byte[]) msg.obj);
                        LogUtil.d(TAG, "固件升级:" + result);
                        Gson gson = new Gson();
                        try {
                            mDevUpgrade = gson.fromJson(result, DevUpgrade.class);
                            // Only progress for the device shown here is applied, so replies for
                            // other devices leave the ring and the description unchanged.
                            if (mDevUpgrade.getDevdbid() == mDevice.getDevdbid()) {
                                mDonutProgress.setProgress(mDevUpgrade.getProgress());
                                tvDescribe.setText(mDevUpgrade.getDescribe());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
                default: break;
            }
        }
    }

    /**
     * Wraps a version-check result into a pooled message for the current screen's handler;
     * sendMessage queues it, so the handler runs it on its own thread.
     */
    public static void devUpgradeCheckCallback(int ret, byte[] value) {
        if (mHandler != null){
            Message msg = mHandler.obtainMessage();
            msg.arg1 = ret;
            msg.obj = value;
            msg.what = MSG_WHAT_DEV_UPGRADE_CHECK;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Works like devUpgradeCheckCallback but tags the message as an upgrade-progress reply, so the
     * handler updates the ring and the description.
     */
    public static void devUpgradeCallback(int ret, byte[] value) {
        if (mHandler != null){
            Message msg = mHandler.obtainMessage();
            msg.arg1 = ret;
            msg.obj = value;
            msg.what = MSG_WHAT_DEV_UPGRADE_RSP;
            mHandler.sendMessage(msg);
        }
    }
}
