/*
 * Connects a list of selected alarm devices to the phone's current Wi‑Fi network one at a time,
 * then finishes with a result code. A click validates the password and starts device 0. For each
 * device, connectDevice builds the expected online reply from the device SSID, passes the network
 * details to HisiLibApi, starts a listener and a multicast sender, arms a 60-second timeout and
 * requests a cloud bind. The main-thread handler stops that attempt on a matching reply or on
 * timeout and moves to the next index. Bind replies come back through the static applyDevBindRsp
 * into a second handler.
 */
package com.belvolix.cloud.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.belvolix.cloud.R;
import com.belvolix.cloud.common.Constants;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.hisilink.MessageSend;
import com.belvolix.cloud.hisilink.OnlineReciever;
import com.belvolix.cloud.hisilink.WiFiAdmin;
import com.belvolix.cloud.pojo.ApplyDevBindResult;
import com.belvolix.cloud.pojo.PIR;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.google.gson.Gson;
import com.hisilicon.hisilinkapi.HisiLibApi;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 功能描述: 连接报警器设备
 */
public class ConnectPIRActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ConnectPIRActivity.class.getSimpleName();

    public static final String SSID_DATA = "ssid";
    /**
     * Intent extra key for the ArrayList of PIR devices read in onCreate.
     */
    public static final String PIR_DATA = "pir_data";

    /**
     * Has the same value as MSG_MULTICAST_TIMEOUT, but it is only posted to ConnectPirHandler, a
     * separate handler from the one that handles the timeout.
     */
    private static final int MSG_WHAT_APPLY_DEV_BIND_RESPONSE = 1;  //绑定响应

    private static final int MSG_ONLINE_RECEIVED = 0;      //接收到待连接设备的消息
    private static final int ONLINE_PORT_BY_TCP = 13590;   //TCP连接设备端口号
    private static final int ONLINE_PORT_BY_UDP = 1131;    //UDP连接设备端口号

    private static final int ONLINE_MSG_BY_TCP = 1;        //连接设备方式为TCP
    private static final int ONLINE_MSG_BY_UDP = 0;        //连接设备方式为UDP

    private static final int TIMER_MULTICAST_TIMEOUT = 60*1000; //设置组播超时时间
    private static final int MSG_MULTICAST_TIMEOUT = 1;       //组播超时消息


    private TextView mTextViewLog;
    private Button btnConnect;
    private TextView tvWifiSsid;
    private EditText editWifiPwd;
    private CheckBox cbWifiPwd;
    private ArrayList<PIR> mPirList;  //要连接的设备列表
    /**
     * Serial number of the device most recently started by connectDevice, used in bind result log
     * lines.
     */
    private String mDevsn = null;

    private int homeWifiID = -1;     //家庭WiFi热点的ID
    private long buttonPressTime = -1;         //点击开始按钮的时间
    private long onlineRecieveTime = -1;       //收到成功连接的时间
    private WiFiAdmin mWiFiAdmin = null;
    private MessageSend mMessageSend = null;
    private int udpPort = 0;                        //连接路由器的UDP口号

    private String strName = null;
    private String onlineMessage = null;           //设备上线时应返回的消息
    private String ackMessage = null;

    private Socket TCPSocket = null;
    private OutputStream outputStream = null;
    private boolean isBroadcastListening = true;         //监听组播端口
    private Timer multicastTimer = null;                  //超时timer
    private OnlineReciever onlineReciever = null;

    /**
     * Index into mPirList of the device being connected; advanced by the handler on both success
     * and timeout.
     */
    private int mDeviceIndex = 0; //要添加进来的设备数组下标

    static {
        // Loads the native HisiLink library once, when the class is initialized.
        System.loadLibrary("HisiLink");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_pir);
        mConnectPirHandler = new ConnectPirHandler();
        // mHandler is static, so applyDevBindRsp posts to the handler of the most recently created
        // instance.
        mHandler = mConnectPirHandler;
        // May be null if the extra is absent; onClick and onDestroy both check for that before
        // use.
        mPirList = getIntent().getParcelableArrayListExtra(PIR_DATA);
        Toolbar toolbar = findViewById(R.id.tool_bar_connect_pir);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.connect_pir));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvWifiSsid = findViewById(R.id.tv_wifi_connect_pir);
        editWifiPwd = findViewById(R.id.edit_connect_pir);
        cbWifiPwd = findViewById(R.id.cb_connect_pir);
        mTextViewLog = findViewById(R.id.tv_connect_pir_log);
        btnConnect = findViewById(R.id.btn_connect_pir);
        cbWifiPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editWifiPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    editWifiPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Moves the cursor back to the end of the text after the input type is switched.
                editWifiPwd.setSelection(editWifiPwd.getText().length());
            }
        });
        btnConnect.setOnClickListener(this);
        mWiFiAdmin = new WiFiAdmin(this);
        tvWifiSsid.setText(mWiFiAdmin.getWifiSSID());
    }

    /**
     * 退出时删除各设备的WiFi配置
     */
    @Override
    protected void onDestroy() {
        // Stops a connection still in progress: its timeout, multicast and listener, and any
        // timeout or online message already posted, so no further device is connected.
        if (multicastTimer != null) {
            multicastTimer.cancel();
        }
        if (onlineReciever != null) {
            onlineReciever.stop();
        }
        if (mMessageSend != null) {
            mMessageSend.stopMultiCast();
        }
        handler.removeCallbacksAndMessages(null);
        if (mWiFiAdmin != null && mPirList != null) {
            for (PIR pir : mPirList) {
                mWiFiAdmin.forgetWifi(pir.getSsid());
            }
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_connect_pir) {
            String pwd = editWifiPwd.getText().toString().trim();
            if (TextUtils.isEmpty(pwd)) {
                mTextViewLog.setText("请输入wifi密码\n");
                return;
            }
            if (mPirList == null || mPirList.size() == 0) {
                mTextViewLog.setText("没有选中设备\n");
                return;
            }
            mTextViewLog.append("开始...\n");
            // The button stays disabled until the handler has processed the last device, so a
            // second run cannot overlap the first.
            btnConnect.setClickable(false);
            btnConnect.setEnabled(false);
            // Set once per click, not per device, so the elapsed times logged later count from the
            // click.
            buttonPressTime = System.currentTimeMillis();
            //连接第一个设备
            mDeviceIndex = 0;
            connectDevice(mDeviceIndex);

        }
    }

    public void connectDevice(int deviceIndex) {
        PIR pir = mPirList.get(deviceIndex);
        //构造设备上线消息
        constructOnlineMessage(pir.getSsid());
        //连接超时处理
        multicastTimer = new Timer();
        // The task runs on the Timer's own thread, so it only posts MSG_MULTICAST_TIMEOUT to the
        // main-looper handler; a successful reply cancels it before the 60 000 ms elapse.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                msg.what = MSG_MULTICAST_TIMEOUT;
                handler.sendMessage(msg);
            }
        };
        multicastTimer.schedule(task, TIMER_MULTICAST_TIMEOUT);
        mTextViewLog.append(pir.getDevsn() + "开始连接...\n");
        //连接WiFi设置底板网络
        HisiLibApi.setNetworkInfo(mWiFiAdmin.getSecurity(), ONLINE_PORT_BY_TCP, ONLINE_MSG_BY_TCP,
                mWiFiAdmin.getWifiIPAdress(), mWiFiAdmin.getWifiSSID(), editWifiPwd.getText().toString(), pir.getName());

        //接收设备上线消息
        recieveOnlineMessage();
        // The listener is already running when multicast starts, so an early reply from the device
        // can reach it.
        sendMessage();


        // Bind is requested as soon as the attempt starts, not after the device replies; the
        // answer arrives through applyDevBindRsp.
        HTCloudUtil.applyDevBind(pir.getDevsn(), 2);
        // Overwritten for each device, so a bind answer that arrives late is logged against
        // whichever device was started last.
        mDevsn = pir.getDevsn();
    }

    /*
     * 发送Socket组播消息
     */
    public int sendMessage() {
        // A new sender is made for each device; the previous one was stopped by the handler before
        // the next connectDevice call.
        mMessageSend = new MessageSend(this);
        mMessageSend.multiCastThread();   //开启组播
        return 0;
    }

    /*
     * 开启监听线程，接收设备上线消息
     */
    public void recieveOnlineMessage() {
        onlineReciever = new OnlineReciever(new OnlineReciever.onOnlineRecievedListener() {

            @Override
            public void onOnlineReceived(String msg) {

                LogUtil.d(TAG, "message Received=" + msg);
                LogUtil.d(TAG, "返回消息 onlineMessage=" + onlineMessage);
                // The comparison is with the message built for the current device only. A null msg
                // compares false.
                if (onlineMessage.equals(msg)) {
                    Message message = handler.obtainMessage();
                    message.what = MSG_ONLINE_RECEIVED;
                    handler.sendMessage(message);
                }
            }
        });
        onlineReciever.start();
    }


    /*
     * 构造设备上线消息："online:" 加上由ssid前12位十六进制字符转换的6个字节
     */
    public void constructOnlineMessage(String ssid) {
        // Requires ssid to hold at least 12 characters; a shorter ssid throws
        // ArrayIndexOutOfBoundsException. Each pair of hex digits becomes one byte, e.g. "1A"
        // gives 1*16 + 10 = 26, so the message is 7 prefix bytes plus 6 bytes, 13 in all.
        byte msgHtc[] = new byte[13];     //消息内容数组

        final char chars[] = ssid.toCharArray();
        int macBytes[] = new int[6];
        // Reads characters 0 to 11 as six hex pairs. For an SSID starting "A0B1C2D3E4F5", this
        // gives 160, 177, 194, 211, 228 and 245.
        for (int i = 0; i < 6; i++) {
            macBytes[i] = charToInt(chars[i * 2]) * 16 + charToInt(chars[i * 2 + 1]);
        }
        byte prefix[] = {(byte) 'o', (byte) 'n', (byte) 'l', (byte) 'i', (byte) 'n', (byte) 'e', (byte) ':'};
        for (int i = 0; i < 7; i++) {
            msgHtc[i] = prefix[i];
        }
        for (int i = 0; i < 6; i++) {
            // The byte cast wraps values above 127, so 160 is stored as -96.
            msgHtc[i + 7] = (byte) macBytes[i];
        }
        // Decodes the 13 bytes with the platform default charset; the received message must equal
        // this string exactly.
        onlineMessage = new String(msgHtc, 0, 13);   //字节数组转换成字符串
        for (int i = 0; i < 13; i++) {
            LogUtil.d(TAG, "onlineMessageArray[" + i + "]=" + msgHtc[i]);
        }
        LogUtil.d(TAG, "onlineMessage=" + onlineMessage);

    }

    /**
     * Static, so it can be called without an instance, but it needs onCreate to have set mHandler
     * first.
     */
    public static void applyDevBindRsp(HTCloudUtil.ResponseMsg responseMsg) {
        LogUtil.d(TAG, "applyDevBindRsp");
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_WHAT_APPLY_DEV_BIND_RESPONSE;
        msg.obj = responseMsg;
        mHandler.sendMessage(msg);
    }

    /*
     * char 字符转16进制数字
     */
    public int charToInt(char ch) {
        int val = 0;

        // Characters at or above 'A' map as ch - 'A' + 10, so 'F' gives 15. Others map as ch -
        // '0', so '7' gives 7.
        if ('A' <= ch) {
            val = ch - 'A' + 10;
        } else {
            val = ch - '0';
        }

        return val;
    }


    /**
     * Bound to the main looper, so the timer and listener threads can post here while all view
     * updates run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_ONLINE_RECEIVED: {
                    onlineRecieveTime = System.currentTimeMillis();
                    // For example, a click at 1000 ms and a reply at 4500 ms logs 3500 ms.
                    long connectTime = onlineRecieveTime - buttonPressTime;
                    // Stops the listener, multicast and timeout for this device before the next
                    // device creates new ones.
                    onlineReciever.stop();
                    mMessageSend.stopMultiCast();
                    multicastTimer.cancel();
                    mTextViewLog.append("连接成功,耗时:" + connectTime + "ms!\n");

                    mDeviceIndex++;
                    //连接剩下的设备
                    if (mDeviceIndex < mPirList.size()) {
                        connectDevice(mDeviceIndex);
                    } else {
                        btnConnect.setClickable(true);
                        btnConnect.setEnabled(true);
                        // A result is set and the activity is closed only when the last device in
                        // the list comes online.
                        setResult(Constants.RESULT_CODE_CONNECT_PIR_ACTIVITY);
                        finish();
                        return;
                    }
                }
                break;
                // The timer has already fired here, so only the listener and multicast need
                // stopping.
                case MSG_MULTICAST_TIMEOUT: {
                    //组播超时
                    onlineReciever.stop();
                    mMessageSend.stopMultiCast();
                    mTextViewLog.append("组播模式关联");
                    mTextViewLog.append("连接失败，请确认以下内容：\n1. 手机已关联家中WiFi；\n2. 输入的密码正确；\n3. 家中路由器工作在2.4G模式下。\n若重试后仍然失败，请尝试点击AP模式关联\n\n");

                    //连接下一个设备
                    mDeviceIndex++;
                    if (mDeviceIndex < mPirList.size()) {
                        connectDevice(mDeviceIndex);
                    } else {
                        // After the last device times out, the button is re-enabled for a retry,
                        // and the activity stays open without a result.
                        btnConnect.setClickable(true);
                        btnConnect.setEnabled(true);
                        return;
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    private ConnectPirHandler mConnectPirHandler;
    private static ConnectPirHandler mHandler;

    /**
     * Created on the main thread in onCreate, so it uses the main looper. Because it overrides
     * dispatchMessage, messages are handled here directly rather than through handleMessage.
     */
    private class ConnectPirHandler extends Handler {

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_APPLY_DEV_BIND_RESPONSE: {
                    HTCloudUtil.ResponseMsg responseMsg = (HTCloudUtil.ResponseMsg) msg.obj;
                    try {
                        // A reply with no payload is ignored and nothing is logged.
                        if (responseMsg.szMsg != null) {
                            // The payload is decoded as UTF-8 and then parsed by Gson; an
                            // error_code of 0 counts as a successful bind.
                            String response = new String(responseMsg.szMsg, "utf8");
                            LogUtil.d(TAG, "apply_dev_bind : " + response);
                            Gson gson = new Gson();
                            ApplyDevBindResult result = gson.fromJson(response, ApplyDevBindResult.class);
                            if (result.getError_code() == 0) {// bind success
                                mTextViewLog.append(mDevsn + "绑定成功\n");
                                Toast.makeText(ConnectPIRActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
                            } else { //other error
                                mTextViewLog.append(mDevsn + "绑定设备失败:" + result.getError_code() + "\n");
                                Toast.makeText(ConnectPIRActivity.this, "绑定失败:" + result.getError_msg(), Toast.LENGTH_SHORT).show();
                            }
                        }

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                default:
            }
        }
    }
}
