/*
 * Shows the general settings for one device passed in the intent under "device_data". From here
 * the user can open the info, update and channel screens, turn the offline report on or off,
 * reboot the device or set its time. Each change goes to the server through HTCloudUtil. The
 * replies come back as byte arrays through the static callbacks, which post them to the handler
 * that the latest onCreate stored in mHandler. That handler parses the JSON on the main thread,
 * shows the outcome and, for the offline report, writes the confirmed value into HomeFragment's
 * shared device list. Leaving the screen returns the offline value under "offlinereport" with
 * RESULT_CODE_DEVICE_GENERAL_SETTING.
 */
package com.belvolix.cloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.belvolix.cloud.R;
import com.belvolix.cloud.common.Constants;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.fragment.HomeFragment;
import com.belvolix.cloud.pojo.DevBind;
import com.belvolix.cloud.pojo.ErrorResult;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class DeviceGeneralSettingActivity extends BaseActivity {

    private static final String TAG = DeviceGeneralSettingActivity.class.getSimpleName();

    /**
     * Message codes for the handler. Each static callback tags its payload with one of them so
     * dispatchMessage can pick the parser and the button to restore.
     */
    private static final int MSG_WHAT_OFF_LINE = 1;
    private static final int MSG_WHAT_DEV_REBOOT = 2 ;
    private static final int MSG_WHAT_DEV_SET_TIME = 3 ;

    private DevBind.Device mDevice;

    /**
     * Offline report as loaded, then as last chosen on the switch (1 on, 0 off). When the server
     * confirms, it is copied into the shared device list.
     */
    private int nOffline;

    /**
     * Static so that the static callbacks can reach the screen. It points at the handler of
     * whichever instance ran onCreate last.
     */
    private static DeviceSettingHandler mHandler;
    private DeviceSettingHandler mSettingHandler;
    Switch itemOfflineReport;
    TextView tvDevReboot;
    TextView tvDevSetTime;
    /**
     * The offline state as loaded in onCreate. A blocked toggle snaps the switch back to this
     * value, not to the last choice.
     */
    boolean report = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_general_setting);
        // 获取对象
        Intent intent = getIntent();
        // 判断是否有传值过来
        if (intent != null) {
            // mDevice stays null if the extra is missing. The click guards check for that, but the
            // offline-report setup and onStart below read it directly.
            mDevice = intent.getParcelableExtra("device_data");
        }
        mSettingHandler = new DeviceSettingHandler();
        // The handler is built here on the main thread, since neither constructor hands a Looper
        // to Handler. That lets dispatchMessage update widgets directly.
        mHandler = mSettingHandler;
        // AppBar栏
        Toolbar toolbar = findViewById(R.id.tool_bar_device_general_setting);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.general_setting));
        // 监听返回键
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                LogUtil.d(TAG, "toolbar finish offline = " + nOffline);
                // The toolbar returns nOffline, which holds the last value chosen on the switch
                // even before the server confirms it.
                intent.putExtra("offlinereport", nOffline);
                setResult(Constants.RESULT_CODE_DEVICE_GENERAL_SETTING, intent);
                finish();
            }
        });
        // 布局
        LinearLayout layoutDeviceInfo = findViewById(R.id.layout_item_device_info_device_general);
        LinearLayout layoutDeviceUpdate = findViewById(R.id.layout_item_device_update_device_general);
        LinearLayout layoutDeviceModChannel = findViewById(R.id.layout_item_mod_channel_device_general);
        itemOfflineReport = findViewById(R.id.switch_offline_report_device_general);
        tvDevReboot = findViewById(R.id.tv_reboot_dev_device_general);
        tvDevSetTime = findViewById(R.id.tv_devsettime_device_general);

        // 事件监听
        layoutDeviceInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceGeneralSettingActivity.this, DeviceInfoActivity.class);
                intent.putExtra("device_data", mDevice);
                startActivity(intent);
            }
        });
        layoutDeviceUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Battery-powered settings are gated on powertype. A value of 1 only shows a toast
                // and 0 opens the screen. Any other value, for example 2, matches neither branch,
                // so the click does nothing.
                if (mDevice != null && mDevice.getPowertype() == 1) {
                    Toast.makeText(DeviceGeneralSettingActivity.this, getString(R.string.power_type_zero), Toast.LENGTH_SHORT).show();
                } else if (mDevice != null && mDevice.getPowertype() == 0) {
                    Intent intent = new Intent(DeviceGeneralSettingActivity.this, DeviceUpdateActivity.class);
                    intent.putExtra("device_data", mDevice);
                    startActivity(intent);
                }
            }
        });
        layoutDeviceModChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDevice != null && mDevice.getPowertype() == 1) {
                    Toast.makeText(DeviceGeneralSettingActivity.this, getString(R.string.power_type_zero), Toast.LENGTH_SHORT).show();
                } else if (mDevice != null && mDevice.getPowertype() == 0) {
                    Intent intent = new Intent(DeviceGeneralSettingActivity.this, DevChannelActivity.class);
                    intent.putExtra("device_data", mDevice);
                    startActivity(intent);
                }

            }
        });

        // 小开关
        LogUtil.d(TAG, "offlinereport:" + mDevice.getOfflinereport());
        // Only a stored value of exactly 1 turns the switch on. Any other value leaves report
        // false and nOffline at its default 0.
        if (mDevice.getOfflinereport() == 1) {
            report = true;
            nOffline = 1;
        }
        itemOfflineReport.setChecked(report);
        itemOfflineReport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mDevice != null && mDevice.getPowertype() == 1) {
                    // Setting the switch back to report fires this listener again, but with the
                    // blocked type it only re-asserts the same state. No request is sent.
                    itemOfflineReport.setChecked(report);
                    Toast.makeText(DeviceGeneralSettingActivity.this, getString(R.string.power_type_zero), Toast.LENGTH_SHORT).show();
                } else if (mDevice != null && mDevice.getPowertype() == 0) {
                    // nOffline and mDevice are updated before any reply arrives. The shared list
                    // is changed only once the server reports error_code 0.
                    nOffline = isChecked == true ? 1 : 0;
                    mDevice.setOfflinereport(isChecked==true?1:0);
                    HTCloudUtil.offlineReport(mDevice.getDevdbid(), isChecked == true ? 1:0);
                }

            }
        });

        tvDevReboot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDevice != null) {
                    HTCloudUtil.rebootDev(mDevice.getDevdbid(),mDevice.getDevtype());
                    // The button stays disabled and darkened until a reboot reply re-enables it in
                    // the handler.
                    tvDevReboot.setEnabled(false);
                    tvDevReboot.setClickable(false);
                    tvDevReboot.setBackground(getDrawable(R.drawable.corner_border_dark));
                }
            }
        });

        tvDevSetTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDevice != null) {
                    HTCloudUtil.devSetTime(mDevice.getDevdbid(),mDevice.getDevtype());
                    tvDevSetTime.setEnabled(false);
                    tvDevSetTime.setEnabled(false);
                    tvDevSetTime.setBackground(getDrawable(R.drawable.corner_border_dark));
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 当在设备信息界面修改完设备信息之后获取最新信息
        List<DevBind.Device> devices = HomeFragment.thiz.deviceList;
        int len = devices.size();
        for (int i = 0; i < len; i++) {
            DevBind.Device device = devices.get(i);
            // Devices are matched by devdbid. The loop stops at the first match and leaves mDevice
            // unchanged if the device is no longer listed.
            if (device.getDevdbid() == mDevice.getDevdbid()) {
                if (!device.getDevname().equals(mDevice.getDevname())) {
                    mDevice.setDevname(device.getDevname());
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        LogUtil.d(TAG, "onBackPressed offline = " + mDevice.getOfflinereport());
        // The back key returns the value held in mDevice, which the switch listener keeps equal to
        // nOffline on the allowed path.
        intent.putExtra("offlinereport", mDevice.getOfflinereport());
        setResult(Constants.RESULT_CODE_DEVICE_GENERAL_SETTING,intent);
        super.onBackPressed();
    }

    /**
     * Can be called from any thread. The message is queued on the main-thread handler, and the
     * reply is dropped when no screen has set mHandler yet.
     */
    public static void onOfflineCallback(final byte[] szMsg) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_WHAT_OFF_LINE;
            msg.obj = szMsg;
            mHandler.sendMessage(msg);
        }
    }

    public static void onDevRebootCallback(final byte[] szMsg) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_WHAT_DEV_REBOOT;
            msg.obj = szMsg;
            mHandler.sendMessage(msg);
        }
    }

    public static void onDevSetTimeCallback(final byte[] szMsg) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_WHAT_DEV_SET_TIME;
            msg.obj = szMsg;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * The inner handler uses the outer activity for toasts, resources, widgets and the shared
     * list, so it acts on the instance that created it.
     */
    private class DeviceSettingHandler extends Handler {
        public DeviceSettingHandler() {}

        public DeviceSettingHandler(Looper looper) {}

        @Override
        public void dispatchMessage(Message msg) {
            // Every payload is a byte array decoded with the platform default charset, which is
            // UTF-8 on Android.
            String result = new String((byte[])msg.obj);
            switch (msg.what) {
                case MSG_WHAT_OFF_LINE:
                    Gson gson = new Gson();
                    ErrorResult er = gson.fromJson(result, ErrorResult.class);
                    // On error_code 0, the value last chosen on the switch is written into the
                    // shared list. Any other code leaves the list as it was, while the local
                    // switch keeps the new position.
                    if (er.getError_code() == 0) {
                        Toast.makeText(DeviceGeneralSettingActivity.this, getString(R.string.modify_success), Toast.LENGTH_SHORT).show();
                        // 更新数据
                        List<DevBind.Device> deviceList = HomeFragment.thiz.deviceList;
                        int len = deviceList.size();
                        for (int i = 0; i < len; i++) {
                            DevBind.Device device = deviceList.get(i);
                            if (device.getDevdbid() == mDevice.getDevdbid()) {
                                // Uses nOffline as it is when the reply arrives. If the switch was
                                // toggled again before the reply, the newer value is stored.
                                device.setOfflinereport(nOffline);
                                break;
                            }
                        }
                    } else {
                        Toast.makeText(DeviceGeneralSettingActivity.this, getString(R.string.modify_fail), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case MSG_WHAT_DEV_REBOOT:
                    JSONObject rebootResult = null;
                    try {
                    rebootResult = new JSONObject(result);
                        // The button is re-enabled whether or not error_code is present. If the
                        // text is not valid JSON, the exception skips the re-enable and the button
                        // stays disabled.
                        if (rebootResult.has("error_code")) {
                            if (rebootResult.getInt("error_code") == 0) {
                                Toast.makeText(DeviceGeneralSettingActivity.this, "重启成功" , Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(DeviceGeneralSettingActivity.this, "重启失败" , Toast.LENGTH_SHORT).show();
                            }
                        }
                        tvDevReboot.setEnabled(true);
                        tvDevReboot.setClickable(true);
                        tvDevReboot.setBackground(getDrawable(R.drawable.selector_btn_orange));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_WHAT_DEV_SET_TIME:
                    JSONObject setTimeResult = null;
                    try {
                        setTimeResult = new JSONObject(result);
                        if (setTimeResult.has("error_code")) {
                            if (setTimeResult.getInt("error_code") == 0) {
                                Toast.makeText(DeviceGeneralSettingActivity.this, "校时成功" , Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(DeviceGeneralSettingActivity.this, "校时失败" , Toast.LENGTH_SHORT).show();
                            }
                        }
                        // The same rule applies to set-time: the button comes back after any
                        // parsable reply, but not after a JSON parse failure.
                        tvDevSetTime.setEnabled(true);
                        tvDevSetTime.setClickable(true);
                        tvDevSetTime.setBackground(getDrawable(R.drawable.selector_btn_orange));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
}
