/*
 * Runs the login panel and, once login succeeds, a four-tab fragment shell, switching between them
 * with slide animations. Background threads and the public static callbacks pass their results to
 * one static Handler on the main looper, which reaches the activity through the static mThis and
 * context fields set in onCreate. Startup connects to the server and starts receiving. It then
 * asks for the update URL and, if auto_login is stored, logs in with the saved credentials. Login
 * goes from a token request, to a server login with that token, to a login response that reveals
 * the tabs. Sign-out and relogin go back along that path.
 */
package com.belvolix.cloud.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.baidu.mobstat.StatService;
import com.belvolix.cloud.R;
import com.belvolix.cloud.base.ActivityCollector;
import com.belvolix.cloud.base.BaseApplication;
import com.belvolix.cloud.fragment.HomeFragment;
import com.belvolix.cloud.fragment.LinkedFragment;
import com.belvolix.cloud.fragment.MeFragment;
import com.belvolix.cloud.fragment.MessageFragment;
import com.belvolix.cloud.pojo.ErrorResult;
import com.belvolix.cloud.pojo.LoginResult;
import com.belvolix.cloud.receiver.AliMessageActivity;
import com.belvolix.cloud.utils.AppUtil;
import com.belvolix.cloud.utils.ContextUtil;
import com.belvolix.cloud.utils.DownloadUtil;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.belvolix.cloud.utils.PatternUtil;
import com.belvolix.cloud.utils.SPUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG                        = "MainActivity";
    /**
     * Message.what codes for the static handler, one per case in handleMessage; each value must
     * stay distinct or two cases would collide.
     */
    private static final int    MSG_WHAT_POST_ERROR        = 1;
    private static final int    MSG_WHAT_ACCOUNT_ERROR     = 2;
    private static final int    MSG_WHAT_CONN_2CSERVER_ERROR = 3;
    private static final int    MSG_WHAT_LOGIN_HT2C_RESPONSE = 4;
    private static final int    MSG_WHAT_SEND_ERROR          = 5;
    private static final int    MSG_WHAT_START_RECV          = 6;
    private static final int    MSG_WHAT_ACCESS_TOKEN        = 7;
    private static final int    MSG_WHAT_RELOGIN             = 8;
    private static final int    MSG_WHAT_LOGOUT              = 9;
    private static final int    MSG_WHAT_APP_UPDATE_URL      = 10;

    /**
     * Action string that SignOutReceiver listens for; sending it returns the UI to the login
     * panel.
     */
    public  static final String SIGN_OUT_RECEIVER_ACTION   = "SIGN_OUT_RECEIVER_ACTION";
    public  static final String NETWORK_CHANGE             = "network_change";//广播网络改变
    public  static final String ACTION_PUSH                = "action_push"; //广播推送action

    /**
     * Set true by the relogin case just before it calls requestLogin, read by the login-response
     * case to pick which broadcast to send, then cleared there, so it covers one login round only.
     */
    public static boolean isRelogin = false;

    /**
     * Static so the static handler and helpers can reach resources and send broadcasts; assigned
     * in onCreate, so any callback that runs before onCreate would find it null.
     */
    private static Context context = null; //上下文引用

    /**
     * Static handle on the live activity, used by the handler to reach the HUD, buttons and
     * panels; like context it is only valid after onCreate.
     */
    private static MainActivity        mThis;
    private        FragmentManager     fragmentManager;
    private        BottomNavigationBar bottomNavigationBar;//底部导航栏
    private        HomeFragment        homeFragment;   // 首页
    private        MeFragment          meFragment;     // 我的
    private        LinkedFragment      linkedFragment;   // 联动页面
    private        MessageFragment     messageFragment; // 消息

    private TextInputLayout inputLayoutAccount;
    private TextInputLayout inputLayoutPwd;
    private CheckBox        cbRememberPwd, cbPrivacyPolicy;
    private TextView        tvPrivacyPolicy, tvResetPwd;
    private Button          fButtonLogin;
    private Button          fButtonRegister;

    private FrameLayout flFragContainer;
    private RelativeLayout rlLogin;

    private KProgressHUD mHudLogin   = null;
    private SignOutReceiver    signOutReceiver  = null; //退出登录广播
    private HomeReceiver mHomeReceiver  = null; //Home键、电源键、最近任务在程序内部的监听广播
    private NetworkChangeReceiver mNetworkChangeReceiver = null; //监听网络切换广播

    /**
     * Created in initView over the "config" preferences and shared with the static handler, which
     * reads account, password, auto_login and the token keys from it.
     */
    private static SPUtils spUtils = null;
    private static DownloadUtil downloadUtil;//更新文件下载工具类

    /**
     * Filled by the access-token case from the server response and also written to preferences
     * under access_token and access_token_expires.
     */
    public static String accessToken = null;
    public static int expires;

    /**
     * Time of the last back press that showed the exit hint; 0 at start so the first press always
     * falls outside the 2000 ms window.
     */
    private long exitTime = 0;
    /**
     * Request code passed with the storage and audio permission request; results arrive in
     * onRequestPermissionsResult.
     */
    int REQUEST_CODE_CONTACT = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        mThis = this;

        //获取fragment管理器
        fragmentManager = getSupportFragmentManager();
        //退出登录广播
        registerSignOutReceiver();
        //Home键、电源键、最近任务在程序内部的监听广播
        registerHomeReceiver();
        // Order matters: initView creates spUtils, the HUD and the checkbox state that connect2C's
        // handler cases and privacyPolicy read, so both must run after it.
        initView();
        showTabItem(0);
        connect2C();
        privacyPolicy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.d(TAG, "onNewIntent");
        // Replacing the stored intent lets the login-response case later read the new
        // notification_title extra through getIntent instead of the one that started the activity.
        setIntent(intent);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && !TextUtils.isEmpty(bundle.getString("notification_title"))) {//判断跳转参数是否为空
            showTabItem(1);
            bottomNavigationBar
                    .selectTab(1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        // Receiving is stopped before the connection is closed, the reverse of the order connect2C
        // starts them.
        HTCloudUtil.stopHT2CRecv();
        HTCloudUtil.closeHT2CServer();
        if (signOutReceiver != null) {
            unregisterReceiver(signOutReceiver);
            signOutReceiver = null;
        }
        if (mHomeReceiver != null) {
            unregisterReceiver(mHomeReceiver);
            mHomeReceiver = null;
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_privacy_policy: //隐私政策
                startActivity(new Intent(mThis,PrivacyActivity.class));
                break;
            case R.id.tv_reset_pwd: //跳转重置密码界面
                startActivity(new Intent(this,ResetPwdActivity.class));
                break;
            case R.id.button_login: //登录
                // Login is only attempted with the privacy box ticked. Account and password are
                // trimmed, and an empty one sets an error on its layout and returns before
                // anything is saved or sent.
                if (cbPrivacyPolicy.isChecked()) {
                    String account = Objects.requireNonNull(inputLayoutAccount.getEditText()).getText().toString().trim();
                    String pwd = Objects.requireNonNull(inputLayoutPwd.getEditText()).getText().toString().trim();
                    if (TextUtils.isEmpty(account)) {
                        inputLayoutAccount.setError(getString(R.string.login_can_not_empty));
                        return;
                    } else {
                        inputLayoutAccount.setErrorEnabled(false);
                    }
                    if (TextUtils.isEmpty(pwd)) {
                        inputLayoutPwd.setError(getString(R.string.pwd_can_not_empty));
                        return;
                    } else {
                        inputLayoutPwd.setErrorEnabled(false);
                    }
                    // With remember checked, both values are saved for initView and the auto-login
                    // path. Otherwise both keys are removed, so neither is restored next time.
                    if (cbRememberPwd.isChecked()) {
                        spUtils.putString("password", pwd);
                        spUtils.putString("account", account);
                    } else {
                        spUtils.remove("password");
                        spUtils.remove("account");
                    }
                    // The button is disabled and darkened to block repeat taps; the handler's
                    // success and error cases, the back key and requestLogin's zero-result path
                    // are what restore it.
                    fButtonLogin.setEnabled(false);
                    fButtonLogin.setBackground(getDrawable(R.drawable.corner_border_dark));
                    requestLogin(account, pwd);
                    mHudLogin.show();
                    StatService.start(this);
                    LogUtil.d(TAG, "Test DeviceId:" + StatService.getTestDeviceId(context));
                } else {
                    Toast.makeText(context, "请阅读隐私协议", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.button_register: //跳转注册界面
                startActivity(new Intent(this,RegisterActivity.class));
                break;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Two presses within 2000 ms close every activity. For example, a press at t that
            // shows the hint followed by one at t+1500 finishes the app, while one at t+2500 just
            // shows the hint again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(this, getString(R.string.dbclick_exit), Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                ActivityCollector.finishAllActivities();
                this.finish();
            }
            // Runs on every back press, so a login in progress loses its spinner and the button
            // becomes usable again even when the app is not exiting.
            if (mHudLogin.isShowing()) {
                mHudLogin.dismiss();
                fButtonLogin.setEnabled(true);
                fButtonLogin.setBackground(context.getDrawable(R.drawable.selector_btn_orange));
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 点击空白处隐藏软键盘
        if (getCurrentFocus() != null) {
            // When a view holds focus, the touch is consumed and the result of hiding the keyboard
            // is returned instead of passing the event to the superclass.
            return ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    // 接收重新获取到的存储权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // 连接服务端
    private static void connect2C() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any existing connection is closed before connecting, so each retry from the
                // connect-error case begins from the same state.
                HTCloudUtil.closeHT2CServer();
                int ret = HTCloudUtil.connectHT2CServer();
                LogUtil.d(TAG, "connect ret:" + ret);
                // A return of 0 starts the receiver and posts MSG_WHAT_START_RECV. Any other value
                // posts MSG_WHAT_CONN_2CSERVER_ERROR, which decides whether to retry.
                if (ret == 0) {
                    HTCloudUtil.startHT2CRecv();
                    Message message = handler.obtainMessage();
                    message.what = MSG_WHAT_START_RECV;
                    handler.sendMessage(message);
                } else {
                    Message message = handler.obtainMessage();
                    message.what = MSG_WHAT_CONN_2CSERVER_ERROR;
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Registers push first, picks a login type from the account format, then requests the access
     * token on a new thread; the token itself comes back later through accessTokenCallback.
     */
    private static void requestLogin(final String account, final String pwd) {
        BaseApplication.getInstance().registerPush(BaseApplication.getContext());
        // Type 2 for a string PatternUtil accepts as a mobile number, 1 for an email, 0 for
        // anything else. Mobile is tested first, so a string matching both gets 2.
        int loginType = 0;
        if (PatternUtil.isMobileNO(account)) {
            loginType = 2;
        } else if (PatternUtil.isEmail(account)) {
            loginType = 1;
        } else {
            loginType = 0;
        }
        final int finalLoginType = loginType;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int ret = HTCloudUtil.getAccessToken(account, pwd, finalLoginType);
                LogUtil.d(TAG, "start getAccessToken");
                // Only a result of 0 restores the spinner and button here, posted to the main
                // looper because these are views. Other results leave them for the handler cases
                // to restore.
                if (ret == 0) {//获取  ACCESS_TOKEN  失败
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mThis.mHudLogin.dismiss();
                            mThis.fButtonLogin.setEnabled(true);
                            mThis.fButtonLogin.setBackground(context.getDrawable(R.drawable.selector_btn_orange));
                        }
                    });
                }
            }
        }).start();
    }

    private void initView() {
        spUtils = new SPUtils(getApplicationContext(), "config");
        //获取到登录页面的控件
        inputLayoutAccount = findViewById(R.id.account_layout);
        inputLayoutPwd = findViewById(R.id.password_layout);
        cbRememberPwd = findViewById(R.id.cb_remember_pwd);
        cbPrivacyPolicy = findViewById(R.id.cb_privacy_policy);
        tvPrivacyPolicy = findViewById(R.id.tv_privacy_policy);
        tvResetPwd = findViewById(R.id.tv_reset_pwd);
        tvResetPwd.setOnClickListener(this);

        // A stored password ticks remember and fills the field. An empty or missing one unticks it
        // and clears the field.
        if (!TextUtils.isEmpty(spUtils.getString("password"))) {
            cbRememberPwd.setChecked(true);
            inputLayoutPwd.getEditText().setText(spUtils.getString("password"));
        } else {
            cbRememberPwd.setChecked(false);
            inputLayoutPwd.getEditText().setText(null);
        }
        // A stored account also ticks the privacy box, which makes privacyPolicy skip its dialog
        // for a user who has logged in with remember checked before.
        if (!TextUtils.isEmpty(spUtils.getString("account"))) {
            cbPrivacyPolicy.setChecked(true);
            inputLayoutAccount.getEditText().setText(spUtils.getString("account"));
        } else {
            inputLayoutAccount.getEditText().setText(null);
        }

        //底部按钮初始化
        bottomNavigationBar = findViewById(R.id.bottom_navigation_bar);
        bottomNavigationBar.setMode(BottomNavigationBar.MODE_FIXED);
        bottomNavigationBar.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC);
        BottomNavigationItem homePage = new BottomNavigationItem(R.drawable.ic_home, getString(R.string.home_page))
                .setInactiveIconResource(R.drawable.ic_home_gray);
        BottomNavigationItem message = new BottomNavigationItem(R.drawable.ic_message, getString(R.string.message))
                .setInactiveIconResource(R.drawable.ic_message_gray);
        BottomNavigationItem linkage = new BottomNavigationItem(R.drawable.ic_linked, getString(R.string.linkage))
                .setInactiveIconResource(R.drawable.ic_linked_gray);
        BottomNavigationItem me = new BottomNavigationItem(R.drawable.ic_me, getString(R.string.me))
                .setInactiveIconResource(R.drawable.ic_me_gray);
        // Tab positions follow the order added here: 0 home, 1 message, 2 linkage, 3 me.
        // showTabItem uses the same numbering.
        bottomNavigationBar.addItem(homePage).addItem(message).addItem(linkage).addItem(me).setActiveColor(R.color.colorPrimaryDark).initialise();

        bottomNavigationBar.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position) {
                showTabItem(position);
            }

            @Override
            public void onTabUnselected(int position) {

            }

            @Override
            public void onTabReselected(int position) {

            }
        });
        // Tabs and the fragment container stay hidden while the login panel shows;
        // hideLoginAnimation reveals them after a successful login response.
        bottomNavigationBar.setVisibility(View.GONE);

        //fragment容器
        flFragContainer = findViewById(R.id.fl_frag_container);
        //登录界面
        rlLogin = findViewById(R.id.rl_login);
        flFragContainer.setVisibility(View.GONE);
        rlLogin.setVisibility(View.VISIBLE);

        /*获取到登录界面的控件*/
        inputLayoutAccount = findViewById(R.id.account_layout); //帐号
        inputLayoutPwd = findViewById(R.id.password_layout); //密码
        fButtonLogin = findViewById(R.id.button_login); //登录
        fButtonRegister = findViewById(R.id.button_register); //注册

        fButtonLogin.setOnClickListener(this);
        fButtonRegister.setOnClickListener(this);
        cbPrivacyPolicy.setOnClickListener(this);
        tvPrivacyPolicy.setOnClickListener(this);

        //下载apk更新
        downloadUtil = DownloadUtil.getInstance();
        downloadUtil.init(this);

        // Cancellable spinner shared by every login path; the handler dismisses it on each success
        // or failure case.
        mHudLogin = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.logining))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        // With auto_login stored, the spinner shows right away and is dismissed by the
        // MSG_WHAT_START_RECV case once the connection is up.
        if (spUtils.getBoolean("auto_login")) {
            mHudLogin.show();
        }
    }
    //隐私政策
    public void privacyPolicy() {
        // An unticked box means a modal agreement dialog; a ticked one goes straight to the
        // permission checks.
        if (!cbPrivacyPolicy.isChecked()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater layoutInflater = getLayoutInflater();
            View popUpView = layoutInflater.inflate(R.layout.activity_privacy_policy_popup, null);
            builder.setView(popUpView);
            // Not cancelable, so the dialog only closes through the cancel or agree button.
            builder.setCancelable(false);
            TextView tvPrivacy = popUpView.findViewById(R.id.tv_privacy_policy2);
            tvPrivacy.setText(Html.fromHtml("阅读完整的<font color='blue'><b>《隐私政策》</b></font><br>"));
            tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
            tvPrivacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mThis, PrivacyActivity.class);
                    startActivity(intent);
                }
            });
            Button btCancel = popUpView.findViewById(R.id.button_privacy_policy_cancel);
            Button btAgree = popUpView.findViewById(R.id.button_privacy_policy_agree);
            // The dialog is shown before the button listeners are set; they capture it so each
            // button can dismiss it.
            AlertDialog dialog = builder.show();
            btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cbPrivacyPolicy.setChecked(false);
                    dialog.dismiss();
                }
            });
            btAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Agreeing ticks the same checkbox the login button checks, then continues to
                    // the permission requests.
                    cbPrivacyPolicy.setChecked(true);
                    dialog.dismiss();
                    checkWriteStoragePermission();
                }
            });
        } else {
            checkWriteStoragePermission();
        }

    }
    //检测存储权限
    void checkWriteStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//判断是否6.0以上的手机
            // 读写文件权限申请
            String[] permis = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
            // Checks each of the three permissions, and any one not yet granted triggers a request
            // for the whole array under REQUEST_CODE_CONTACT.
            for (String permission : permis) {
                int result = checkSelfPermission(permission);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(permis, REQUEST_CODE_CONTACT);//判断是否获取了权限
                }
            }
            //请求修改系统设置权限
            if (!Settings.System.canWrite(this)) {
                // Opens the system screen for this package's modify-settings permission, since
                // that permission can only be granted there; result code 200.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 200);
            }
        }
        // 申请安装未知应用
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Only from Android O on, and only when the app may not yet request package installs;
            // needed before DownloadUtil can hand a downloaded APK to the installer.
            if (!getPackageManager().canRequestPackageInstalls()) {
                String permissions[] = {Manifest.permission.REQUEST_INSTALL_PACKAGES};
                requestPermissions(permissions, 6666);
            }
        }
    }
    //fragment页面跳转
    private void showTabItem(int position) {
        // Every existing tab fragment is hidden first, then the chosen one is added or shown, so
        // exactly that one remains visible after commit.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 先隐藏所有界面
        hideFragments(transaction);
        switch (position) {
            case 0:
                // 首页
                //判断首页是否存在，存在则展示，不存在则添加一个首页
                if (homeFragment == null) {
                    // When the field is null, the instance is fetched and added only if not yet
                    // attached; later calls find the field set and just show it. The other three
                    // tabs follow the same pattern.
                    homeFragment = HomeFragment.getInstance();
                    if (!homeFragment.isAdded()) {
                        transaction.add(R.id.fl_frag_container, homeFragment);
                    }
                } else {
                    transaction.show(homeFragment);
                }
                break;
            case 1://消息
                //判断消息是否存在，存在则展示，不存在则添加一个消息
                if (messageFragment == null) {
                    messageFragment = MessageFragment.getInstance();
                    if (!messageFragment.isAdded()) {
                        transaction.add(R.id.fl_frag_container, messageFragment);
                    }
                } else {
                    transaction.show(messageFragment);
                }
                break;
            case 2:// 联动
                //判断联动是否存在，存在则展示，不存在则添加一个联动
                if (linkedFragment == null) {
                    linkedFragment = LinkedFragment.newInstance();
                    if (!linkedFragment.isAdded()) {
                        transaction.add(R.id.fl_frag_container, linkedFragment);
                    }
                } else {
                    transaction.show(linkedFragment);
                }
                break;
            case 3:// 我的
                //判断我的是否存在，存在则展示，不存在则添加一个我的
                if (meFragment == null) {
                    meFragment = MeFragment.getInstance();
                    if (!meFragment.isAdded()) {
                        transaction.add(R.id.fl_frag_container, meFragment);
                    }
                } else {
                    transaction.show(meFragment);
                }
                break;
        }
        transaction.commit();
    }
    //隐藏所有页面fragment
    private void hideFragments(FragmentTransaction transaction) {
        if (homeFragment != null) {
            transaction.hide(homeFragment);
        }
        if (messageFragment != null) {
            transaction.hide(messageFragment);
        }
        if (linkedFragment != null) {
            transaction.hide(linkedFragment);
        }
        if (meFragment != null) {
            transaction.hide(meFragment);
        }
    }

    /**
     * Fetches the version JSON at path and offers an update dialog when its versionCode is higher
     * than the installed one.
     */
    private void initVersionInfo(String path) {
        // The APK is expected next to the JSON file, so the directory part is kept. For example, a
        // path "a/b/ver.json" gives "a/b", and the APK URL becomes "a/b/" plus appName. A path
        // without '/' makes substring throw.
        final String basePath = path.substring(0, path.lastIndexOf('/'));
        OkHttpClient client = new OkHttpClient();//创建OkHttpClient对象。
        Request request = new Request.Builder()
                .url(path)
                .build();//创建一个Request
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()){//回调的方法执行在子线程。
                    // The body is read here, on the callback's thread: the main thread may not use the network.
                    final String json = response.body().string();
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                int versionCode = jsonObject.getInt("versionCode");
                                String versionName = jsonObject.getString("versionName");
                                String apk = jsonObject.getString("appName");
                                JSONObject reDescObject = jsonObject.getJSONObject("describe");
                                // describe must hold keys "1" to n. For example,
                                // {"1":"fix","2":"speed"} yields "1:fix\n2:speed" with no trailing
                                // newline. A gap in the keys makes getString throw, and the catch
                                // below then skips the dialog.
                                int descLine = reDescObject.length();
                                StringBuilder sbDesc = new StringBuilder();
                                for (int i = 0; i < descLine; i++) {
                                    String desc = reDescObject.getString(String.valueOf(i+1));
                                    if (i == descLine - 1){
                                        sbDesc.append( (i+1) + ":" + desc);
                                    } else {
                                        sbDesc.append( (i+1) + ":" + desc+'\n');
                                    }
                                }
                                String realDesc = sbDesc.toString();
                                LogUtil.i(TAG,"versionCode:"+versionCode);
                                LogUtil.i(TAG,"apk:"+basePath+'/'+apk);
                                // Only a strictly higher remote versionCode leads to the dialog;
                                // equal versions do nothing. Permissions are checked again first
                                // because the download writes to storage.
                                if (versionCode > AppUtil.getAppVersionCode(context.getApplicationContext())){//比较当前app的版本
                                    checkWriteStoragePermission();
                                    downloadUtil.showUpdateDialog(basePath+'/'+apk,versionName,realDesc);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            }
        });
    }

    /**
     * Bound to the main looper, so each case may touch views whatever thread posted the message.
     * It depends on mThis, context and spUtils, which onCreate and initView set.
     */
    private static Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            Intent intent;
            switch (msg.what) {
                case MSG_WHAT_POST_ERROR:
                    ContextUtil.showToast(context, "帐号请求失败");
                    mThis.mHudLogin.dismiss();
                    mThis.fButtonLogin.setEnabled(true);
                    mThis.fButtonLogin.setBackground(context.getDrawable(R.drawable.selector_btn_orange));
                    break;
                case MSG_WHAT_ACCOUNT_ERROR:
                    ErrorResult error = (ErrorResult) msg.obj;
                    LogUtil.i(TAG, "error code:" + error.getError_code() + ",error:" + error.getError_msg());
                    ContextUtil.showToast(context, "登录失败,帐号或密码错误");
                    mThis.mHudLogin.dismiss();
                    mThis.fButtonLogin.setEnabled(true);
                    mThis.fButtonLogin.setBackground(context.getDrawable(R.drawable.selector_btn_orange));
                    break;
                case MSG_WHAT_CONN_2CSERVER_ERROR:
                    // connectCount starts at 0 and each failure below the limit reconnects and
                    // increments it. Failures at counts 0 through 5 retry, so the seventh failure
                    // in a row gives up, resets the count and shows the toast.
                    if (connectCount > 5) {
                        connectCount = 0;
                        mThis.mHudLogin.dismiss();
                        mThis.fButtonLogin.setEnabled(true);
                        mThis.fButtonLogin.setBackground(context.getDrawable(R.drawable.selector_btn_orange));
                        Toast.makeText(context, "连接服务器失败", Toast.LENGTH_SHORT).show();
                    } else {
                        connect2C();
                        connectCount++;
                    }
                    break;
                case MSG_WHAT_LOGIN_HT2C_RESPONSE:
                    HTCloudUtil.ResponseMsg response = (HTCloudUtil.ResponseMsg) msg.obj;
                    // The bytes in szMsg are turned into a string with the platform default
                    // charset and parsed as JSON with an error_code field.
                    String msgStr = new String(response.szMsg);
                    LogUtil.i(TAG, "response :" + msgStr);
                    ErrorResult result = new Gson().fromJson(msgStr, ErrorResult.class);
                    // error_code 0 means logged in: the tabs are revealed and a broadcast tells
                    // the rest of the app, relogin_end with the heartbeat re-enabled when this was
                    // a relogin, otherwise login_success.
                    if (result.getError_code() == 0) {
                        hideLoginAnimation();
                        if (isRelogin) {
                            intent = new Intent("relogin_end");
                            HTCloudUtil.toggleHeart(1);
                        } else {
                            intent = new Intent("login_success");
                        }
                        // Restricting the broadcast to this package keeps it inside the app.
                        intent.setPackage(context.getPackageName());
                        context.sendBroadcast(intent);
                        // An intent carrying a notification_title, including one delivered through
                        // onNewIntent, opens the message tab once login completes.
                        Bundle bundle = ((AppCompatActivity) context).getIntent().getExtras();
                        if (bundle != null) {
                            LogUtil.d(TAG, "title:" + bundle.getString("notification_title"));
                            if (!TextUtils.isEmpty(bundle.getString("notification_title"))) {//判断跳转参数是否为空
                                mThis.bottomNavigationBar.selectTab(1);
                            }
                        } else {
                            LogUtil.d(TAG, "跳转参数为空");
                        }
                    } else {
                        if (isRelogin) {
                            // A failed relogin tries again one second later. isRelogin is cleared
                            // below first, but the relogin case sets it again before calling
                            // requestLogin.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Message rmsg = handler.obtainMessage();
                                    rmsg.what = MSG_WHAT_RELOGIN;
                                    handler.sendMessage(rmsg);
                                }
                            }, 1000);
                        } else {
                            LogUtil.d(TAG, "登录失败:" + result.getError_msg());
                            ContextUtil.showToast(context, "登录失败:" + result.getError_msg());
                        }
                    }
                    // Runs for success and failure alike, so the spinner and button are always
                    // restored and isRelogin is reset after any login response.
                    mThis.mHudLogin.dismiss();
                    mThis.fButtonLogin.setEnabled(true);
                    mThis.fButtonLogin.setBackground(context.getDrawable(R.drawable.selector_btn_orange));
                    isRelogin = false;
                    break;
                case MSG_WHAT_SEND_ERROR:
                    ContextUtil.showToast(context, context.getString(R.string.request_fail));
                    mThis.mHudLogin.dismiss();
                    mThis.fButtonLogin.setEnabled(true);
                    mThis.fButtonLogin.setBackground(context.getDrawable(R.drawable.selector_btn_orange));
                    break;
                case MSG_WHAT_START_RECV:
                    // First step after the receiver starts: ask the server for the update URL,
                    // which returns through appUpdateUrlCallback.
                    HTCloudUtil.getAppUpdateUrl();
                    // The spinner from initView is dismissed in both branches. Login is only
                    // retried when both the account and the password are stored.
                    if (spUtils.getBoolean("auto_login")) {
                        String account = spUtils.getString("account");
                        String pwd = spUtils.getString("password");
                        LogUtil.d(TAG, "account:" + account);
                        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(pwd)) {
                            mThis.mHudLogin.dismiss();
                        } else {
                            mThis.mHudLogin.dismiss();
                            requestLogin(account, pwd);
                        }
                        isRelogin = false;
                    }
                    break;
                case MSG_WHAT_ACCESS_TOKEN:
                    HTCloudUtil.ResponseMsg tokenResponse = (HTCloudUtil.ResponseMsg) msg.obj;
                    Gson gson = new Gson();
                    String tokenStr = new String(tokenResponse.szMsg);
                    ErrorResult errorResult = gson.fromJson(tokenStr, ErrorResult.class);
                    // A non-null error_msg is treated as a rejected account and rerouted through
                    // MSG_WHAT_ACCOUNT_ERROR. Otherwise the same text is parsed again as a
                    // LoginResult.
                    if (errorResult.getError_msg() != null) {//返回帐号错误消息
                        Message accountErrorMsg = handler.obtainMessage();
                        accountErrorMsg.what = MSG_WHAT_ACCOUNT_ERROR;
                        accountErrorMsg.obj = errorResult;
                        handler.sendMessage(accountErrorMsg);
                    } else {
                        // Token, expiry and salt are kept in memory and in preferences before the
                        // server login that uses the token.
                        LoginResult loginResult = gson.fromJson(tokenStr, LoginResult.class);
                        accessToken = loginResult.getAccesstoken();
                        expires = loginResult.getExpires_in();
                        spUtils.putString("access_token", accessToken);
                        spUtils.putInt("access_token_expires", expires);
                        spUtils.putString("apply_salt", loginResult.getSalt());
                        CloudPushService pushService = PushServiceFactory.getCloudPushService();
                        // The server login carries the access token, the push device id and the
                        // receiving activity's class name.
                        int retLogin = HTCloudUtil.loginTH2CServerEx(accessToken, pushService.getDeviceId(), AliMessageActivity.class.getName(), 1);
                        LogUtil.d(TAG, "login ht2c:" + retLogin + ",getDeviceId = " + pushService.getDeviceId());
                        // A result of 0 turns auto_login off and posts MSG_WHAT_SEND_ERROR to
                        // restore the login UI. Any other result turns auto_login on, which the
                        // relogin and startup paths rely on.
                        if (retLogin == 0) {//登录请求发送失败,关闭自动登录
                            spUtils.putBoolean("auto_login", false);
                            Message sendErrorMsg = handler.obtainMessage();
                            sendErrorMsg.what = MSG_WHAT_SEND_ERROR;
                            handler.sendMessage(sendErrorMsg);
                        } else {
                            spUtils.putBoolean("auto_login", true);
                        }
                    }
                    break;
                case MSG_WHAT_RELOGIN: {
                    // Only while auto_login is stored: the heartbeat is turned off, relogin_start
                    // is broadcast, and a new login begins if credentials are saved. Without them,
                    // isRelogin stays false.
                    if (spUtils.getBoolean("auto_login")) {
                        LogUtil.d(TAG, "重新登录");
                        HTCloudUtil.toggleHeart(0);
                        intent = new Intent("relogin_start");
                        intent.setPackage(context.getPackageName());
                        context.sendBroadcast(intent);
                        String account = spUtils.getString("account");
                        String pwd = spUtils.getString("password");
                        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(pwd)) {
                            requestLogin(account, pwd);
                            isRelogin = true;
                        }
                    }
                    break;
                }
                case MSG_WHAT_LOGOUT:
                    // Logout response bytes, decoded with the default charset; a zero error_code
                    // is only logged.
                    String resultStr = new String((byte[]) msg.obj);
                    ErrorResult logoutResult = new Gson().fromJson(resultStr, ErrorResult.class);
                    if (logoutResult.getError_code() == 0) {
                        LogUtil.d(TAG, "退出登录");
                    }
                    break;
                case MSG_WHAT_APP_UPDATE_URL:
                    // Stores the URL under app_update_url, then fetches the version file on an
                    // OkHttp thread; the result comes back through runOnUiThread.
                    String path = new String((byte[]) msg.obj);
                    LogUtil.d(TAG, "app版本升级:" + path);
                    spUtils.putString("app_update_url", path);
                    mThis.initVersionInfo(path);
                    break;

            }
        }
    };
    private static int              iii                    = 1;
    //连接服务器的重试次数
    private static int connectCount = 0;
    public static boolean isNetworkUpdate = false;
    /**
     * Only logs the network_change action; registerNetworkChangeReceiver is what attaches it.
     */
    public static class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(NETWORK_CHANGE)){
              LogUtil.d(TAG,"收到网络广播");
            }
        }
    }
    //隐藏登录页面动画
    private static void hideLoginAnimation() {
        // The panel slides down by the full screen height over one second. With fillAfter it stays
        // at the end offset instead of snapping back.
        int heightInPixels = context.getResources().getDisplayMetrics().heightPixels; //屏幕高度
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, heightInPixels);//绘制界面平移动画
        translateAnimation.setDuration(1000);//设置播放持续时间
        translateAnimation.setFillAfter(true);
        translateAnimation.setFillEnabled(true);
        mThis.rlLogin.startAnimation(translateAnimation);
        // Visibility flips right away while the animation runs. The login inputs and buttons are
        // disabled so they cannot react while the panel is out of view.
        mThis.rlLogin.setVisibility(View.GONE);
        mThis.inputLayoutAccount.setEnabled(false);
        mThis.inputLayoutPwd.setEnabled(false);
        mThis.fButtonLogin.setEnabled(false);
        mThis.fButtonRegister.setEnabled(false);
        mThis.bottomNavigationBar.setVisibility(View.VISIBLE);
        mThis.flFragContainer.setVisibility(View.VISIBLE);
    }

    //显示登录页面动画
    private static void showLoginAnimation() {
        // A zero-distance move. Starting it replaces the animation hideLoginAnimation left filled
        // after, so the panel is drawn at its laid-out position again before being shown.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, 0);//绘制界面平移动画
        translateAnimation.setDuration(1000);//设置播放持续时间
        translateAnimation.setFillAfter(true);
        translateAnimation.setFillEnabled(true);
        mThis.rlLogin.startAnimation(translateAnimation);
        mThis.rlLogin.setVisibility(View.VISIBLE);
        mThis.inputLayoutAccount.setEnabled(true);
        mThis.inputLayoutPwd.setEnabled(true);
        mThis.fButtonLogin.setEnabled(true);
        mThis.fButtonRegister.setEnabled(true);
        mThis.bottomNavigationBar.setVisibility(View.GONE);
        mThis.flFragContainer.setVisibility(View.GONE);
    }

    // 退出广播
    public void registerSignOutReceiver() {
        // The null check makes repeat calls a no-op, so the receiver is registered at most once
        // until onDestroy clears the field.
        if (signOutReceiver == null) {
            signOutReceiver = new SignOutReceiver();
            IntentFilter intentFilter = new IntentFilter();
            // Priority only affects where this receiver falls in ordered broadcasts; a plain
            // sendBroadcast ignores it.
            intentFilter.setPriority(1000);
            intentFilter.addAction(SIGN_OUT_RECEIVER_ACTION);
            // Not exported, so only the app itself can sign the user out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(signOutReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(signOutReceiver, intentFilter);
            }
        }
    }

    // Home广播
    public void registerHomeReceiver() {
        if (mHomeReceiver == null) {
            mHomeReceiver = new HomeReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            intentFilter.addAction(ACTION_PUSH );
            // Not exported: the push action comes only from the app; system broadcasts still arrive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mHomeReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mHomeReceiver, intentFilter);
            }
        }
    }

    // 网络切换广播
    public void registerNetworkChangeReceiver() {
        // Same single-registration guard as the other receivers; NETWORK_CHANGE is an app-defined
        // action.
        if (mNetworkChangeReceiver == null) {
            mNetworkChangeReceiver = new NetworkChangeReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(NETWORK_CHANGE);
            registerReceiver(mNetworkChangeReceiver, intentFilter);
        }
    }

    /**
     * Each callback wraps its payload in a pooled Message for the main-looper handler, so any
     * thread may call it. The handler must exist and onCreate must have run for the cases to reach
     * views.
     */
    public static void appUpdateUrlCallback(final byte[] bytes) {
        Message msg = handler.obtainMessage();
        msg.what = MSG_WHAT_APP_UPDATE_URL;
        msg.obj = bytes;
        handler.sendMessage(msg);
    }

    /**
     * Carries the token response into MSG_WHAT_ACCESS_TOKEN, the second step of login after
     * requestLogin.
     */
    public static void accessTokenCallback(final HTCloudUtil.ResponseMsg response) {
        Message msg = handler.obtainMessage();
        msg.what = MSG_WHAT_ACCESS_TOKEN;
        msg.obj = response;
        handler.sendMessage(msg);
    }

    /**
     * Carries the server login response into MSG_WHAT_LOGIN_HT2C_RESPONSE, the last step of login.
     */
    public static void loginHT2CCallback(final HTCloudUtil.ResponseMsg response) {
        LogUtil.d(TAG, "loginHT2CCallback");
        Message msg = handler.obtainMessage();
        msg.what = MSG_WHAT_LOGIN_HT2C_RESPONSE;
        msg.obj = response;
        handler.sendMessage(msg);
    }

    /**
     * Starts the relogin path; it has no effect unless auto_login is stored.
     */
    public static void reloginCallback() {
        Message msg = handler.obtainMessage();
        msg.what = MSG_WHAT_RELOGIN;
        handler.sendMessage(msg);
    }

    public static void logoutCallback(final byte[] bytes) {
        Message msg = handler.obtainMessage();
        msg.what = MSG_WHAT_LOGOUT;
        msg.obj = bytes;
        handler.sendMessage(msg);
    }

    // 退出登录广播接收
    public class SignOutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The password field is kept only when remember is ticked. The UI goes back to the
            // home tab and the login panel, and a logout broadcast goes out.
            if (SIGN_OUT_RECEIVER_ACTION.equals(intent.getAction())) {
                if (!cbRememberPwd.isChecked()) {
                    Objects.requireNonNull(inputLayoutPwd.getEditText()).setText(null);
                }
                // 回到首页并显示登录页面
                bottomNavigationBar.selectTab(0);
                showTabItem(0);
                showLoginAnimation();
                Intent logoutIntent = new Intent("logout");
                logoutIntent.setPackage(getPackageName());
                sendBroadcast(logoutIntent);
                // Removing the token and turning off auto_login keeps the startup and relogin
                // cases from logging back in on their own.
                spUtils.remove("access_token");
                spUtils.putBoolean("auto_login", false);
                HTCloudUtil.logoutHT2CServer();
            }
        }
    }

    // HomeKey 按键广播接收
    public class HomeReceiver extends BroadcastReceiver {
        /**
         * Extra key and value the system puts on ACTION_CLOSE_SYSTEM_DIALOGS when the home key
         * caused it.
         */
        private static final String SYSTEM_DIALOG_REASON_KEY      = "reason";
        private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the two actions in the filter registered above reach here. A push switches to
            // the message tab, and a home-key close is just logged.
            switch (action) {
                case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                    if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                        LogUtil.d(TAG, "SYSTEM_DIALOG_REASON_HOME_KEY");
                    }
                    break;
                case ACTION_PUSH:
                    LogUtil.d(TAG, "推送:" + intent.getExtras());
                    showTabItem(1);
                    bottomNavigationBar.selectTab(1);
                    break;
            }
        }
    }

}
