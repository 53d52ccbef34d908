/*
 * Lets the user rename a device passed in under "device_data". Save checks the name and sends a
 * bind-modify request through HTCloudUtil, copying the other bind fields unchanged from the
 * device. The server reply arrives through the static modifyDevBindCallback, which forwards it to
 * this screen's handler. On success, the handler writes the name into HomeFragment's shared list,
 * broadcasts "device_list_change" within the app and closes the screen.
 */
package com.belvolix.cloud.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.belvolix.cloud.R;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.fragment.HomeFragment;
import com.belvolix.cloud.pojo.DevBind;
import com.belvolix.cloud.pojo.ErrorResult;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.util.List;
import java.util.Objects;

public class DeviceInfoActivity extends BaseActivity {

    private static final int MSG_WHAT_MODIFY_DEV_BIND = 1;

    private DevBind.Device mDevice;

    private static DeviceInfoHandler mHandler;
    private DeviceInfoHandler mDeviceInfoHandler;

    private TextInputLayout mInputLayoutDevName;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        context = this;
        Intent intent = getIntent();
        if (intent != null) {
            mDevice = intent.getParcelableExtra("device_data");
        }
        mDeviceInfoHandler = new DeviceInfoHandler();
        // The static field is what lets modifyDevBindCallback find this instance. The next
        // onCreate replaces it.
        mHandler = mDeviceInfoHandler;
        // AppBar栏
        Toolbar toolbar = findViewById(R.id.tool_bar_device_info);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.device_info));
        // 监听返回键
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mInputLayoutDevName = findViewById(R.id.input_layout_name_device_info);
        if (mDevice != null) {
            mInputLayoutDevName.getEditText().setText(mDevice.getDevname());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Late replies are dropped; a newer screen keeps its own handler.
        mDeviceInfoHandler.removeCallbacksAndMessages(null);
        // The static field is cleared only if it still points here, so a newer screen that already
        // took it over keeps working.
        if (mHandler == mDeviceInfoHandler) {
            mHandler = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 创建菜单项
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.save) {
            String name = mInputLayoutDevName.getEditText().getText().toString();
            // length() counts UTF-16 characters, not bytes. For example, "abcdefghi" (9) is
            // rejected, but 8 Chinese characters pass and become 24 bytes when encoded as UTF-8
            // below. Returning true consumes the click without sending anything.
            if (name.length() > 8) {
                Toast.makeText(this,"名称长度不能超过8个",Toast.LENGTH_SHORT).show();
                return true;
            }
            // An empty name is not sent and shows no message.
            if(!TextUtils.isEmpty(name)) {
                HTCloudUtil.ModDevBind md = new HTCloudUtil.ModDevBind();
                md.devname = name.getBytes();
                // The bind id sent comes from getDbid, while the reply handler matches list
                // entries by getDevdbid.
                md.devbindid = mDevice.getDbid();
                md.limittime = mDevice.getLimittime();
                md.limittimetype = mDevice.getLimittimetype();
                md.power = mDevice.getPower();
                md.powertype = mDevice.getPowertype();
                HTCloudUtil.modDevBind(md, 1);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * mHandler is set in onCreate and cleared in onDestroy; a reply with no screen open is dropped.
     */
    public static void modifyDevBindCallback(final byte[] szMsg) {
        // The field is copied to a local first, so a concurrent onDestroy clearing it cannot cause
        // a null dereference between the check and the use.
        DeviceInfoHandler handler = mHandler;
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = MSG_WHAT_MODIFY_DEV_BIND;
        msg.obj = szMsg;
        handler.sendMessage(msg);
    }

    class DeviceInfoHandler extends Handler {
        public DeviceInfoHandler() {}

        public DeviceInfoHandler(Looper looper) {}

        @Override
        public void dispatchMessage(@NonNull Message msg) {
            if (msg.what == MSG_WHAT_MODIFY_DEV_BIND) {
                String result = new String((byte[])msg.obj);
                Gson gson = new Gson();
                ErrorResult er = gson.fromJson(result, ErrorResult.class);
                if (er.getError_code() == 0) {
                    Toast.makeText(context, getString(R.string.modify_success), Toast.LENGTH_SHORT).show();
                    // 更新列表数据
                    List<DevBind.Device> deviceList = HomeFragment.thiz.deviceList;
                    int len = deviceList.size();
                    for (int i = 0; i < len; i++) {
                        DevBind.Device device = deviceList.get(i);
                        if (device.getDevdbid() == mDevice.getDevdbid()) {
                            // The name is read from the input field when the reply arrives, not
                            // from the bytes that were sent.
                            device.setDevname(Objects.requireNonNull(mInputLayoutDevName.getEditText()).getText().toString());
                            break;
                        }
                    }
                    Intent intent = new Intent("device_list_change");
                    // Restricting the broadcast to this package keeps the list-refresh signal
                    // inside the app.
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                    finish();
                } else {
                    Toast.makeText(context, getString(R.string.modify_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
