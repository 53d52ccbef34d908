/*
 * Offers two ways to add a device. One is a PIR search screen started for a result. The other is a
 * QR scan through ZXing's IntentIntegrator, using ScanDeviceActivity as the capture screen. A
 * scanned code is sent as the serial to HTCloudUtil.applyDevBind. The reply comes back through the
 * static applyDevBindRsp and is handled by a class-wide main-looper handler, which shows the
 * outcome and asks the home list to refresh on success. A successful PIR result instead broadcasts
 * the refresh directly and closes this screen.
 */
package com.belvolix.cloud.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.belvolix.cloud.R;
import com.belvolix.cloud.common.Constants;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.fragment.HomeFragment;
import com.belvolix.cloud.pojo.ApplyDevBindResult;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.UnsupportedEncodingException;

public class DeviceTypeActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = DeviceActivity.class.getSimpleName();

    private CardView cardViewPIR;
    private CardView cardViewScan;
    
    /**
     * Static so that the static handler can show toasts and send broadcasts. It holds the instance
     * that ran onCreate last.
     */
    private static Context mContext;

    private static final int MSG_WHAT_APPLY_DEV_BIND_RESPONSE = 1;

    /**
     * Created when the class loads and bound to the main looper, so applyDevBindRsp can post to it
     * from any thread even before any screen is open.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == MSG_WHAT_APPLY_DEV_BIND_RESPONSE) {
                HTCloudUtil.ResponseMsg responseMsg = (HTCloudUtil.ResponseMsg) msg.obj;
                try {
                    // A reply with no payload is ignored without any message.
                    if (responseMsg.szMsg != null) {
                        //json消息回调
                        String result = new String(responseMsg.szMsg, "utf8");
                        LogUtil.d(TAG, "apply_dev_bind : " + result);
                        Gson gson = new Gson();
                        ApplyDevBindResult bindResult = gson.fromJson(result, ApplyDevBindResult.class);
                        if (bindResult.getError_code() == 0) {
                            Toast.makeText(mContext, "绑定设备成功", Toast.LENGTH_SHORT).show();
                            // 刷新设备列表 (from the first page, as the PIR path does)
                            Intent intent = new Intent(HomeFragment.DEVICE_LIST_CHANGE);
                            intent.setPackage(mContext.getPackageName());
                            mContext.sendBroadcast(intent);
                        } else {
                            // The failure toast appends the numeric error_code so it can be read
                            // from the screen.
                            Toast.makeText(mContext, "绑定设备失败:"+bindResult.getError_code(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_type);
        mContext = this;
        // AppBar栏
        Toolbar toolbar = findViewById(R.id.tool_bar_device_type);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.device_type));
        // 监听返回键
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 布局页面
        cardViewPIR = findViewById(R.id.device_type_pir);
        cardViewScan = findViewById(R.id.device_type_scan);
        // 事件监听
        cardViewPIR.setOnClickListener(this);
        cardViewScan.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 扫描搜索设备
            case R.id.device_type_pir:
                Intent intent = new Intent(this, SearchPIRActivity.class);
                startActivityForResult(intent, Constants.REQUEST_CODE_DEVICE_TYPE_ACTIVITY);
                break;
            // 扫二维码地址绑定设备
            case R.id.device_type_scan:
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.setCaptureActivity(ScanDeviceActivity.class).initiateScan();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 处理界面跳转返回
        IntentResult result =
                IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() == null) {
                // 取消扫码
                Toast.makeText(this, getString(R.string.cancel_scan), Toast.LENGTH_SHORT).show();
            } else {
                // 处理扫码结果
                String devSN = result.getContents();
                LogUtil.d(TAG, "devSN = " + devSN);
                // 绑定设备
                HTCloudUtil.applyDevBind(devSN, 1);
            }
        } else {
            // The PIR search screen reports a completed bind with
            // RESULT_CODE_DEVICE_TYPE_ACTIVITY. Only then is the list refreshed and this screen
            // closed. Other results from that request are ignored.
            if (requestCode == Constants.REQUEST_CODE_DEVICE_TYPE_ACTIVITY && resultCode == Constants.RESULT_CODE_DEVICE_TYPE_ACTIVITY) {
                Intent intent = new Intent("device_list_change");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
                finish();
            }
            // super is called only for results the scanner did not claim.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Called with the raw server reply and queued on the main-looper handler. This static handler
     * always exists, so no null check is made here.
     */
    public static void applyDevBindRsp(HTCloudUtil.ResponseMsg responseMsg) {
        LogUtil.d(TAG, "applyDevBindRsp");
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_WHAT_APPLY_DEV_BIND_RESPONSE;
        msg.obj = responseMsg;
        mHandler.sendMessage(msg);
    }
}
