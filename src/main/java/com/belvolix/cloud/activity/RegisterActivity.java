/*
 * Runs the sign-up screen. A locally drawn captcha image must be matched before the user can
 * request an SMS verification code or submit the registration, and the form fields are checked in
 * a fixed order before anything goes to the server. The captcha text is kept in strCodeView and
 * replaced each time the image is redrawn, so both buttons compare the typed text against the
 * latest image. Network calls run on plain background threads. The registration reply is handed
 * back to the UI thread, which re-enables the button and then either closes the screen or shows
 * the error. A 60-second countdown locks the code button after each request and is cancelled in
 * onDestroy.
 */
package com.belvolix.cloud.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.belvolix.cloud.common.Constants;
import com.belvolix.cloud.R;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.pojo.ErrorResult;
import com.belvolix.cloud.pojo.RegResult;
import com.belvolix.cloud.utils.CodeUtil;
import com.belvolix.cloud.utils.EncryptUtil;
import com.belvolix.cloud.utils.HttpsUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.belvolix.cloud.utils.PatternUtil;
import com.belvolix.cloud.utils.StringUtil;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "RegisterActivity";
    /**
     * Text of the captcha image now on screen. It is set in initView and on each tap of the image,
     * and both button branches compare it with the typed text, ignoring case.
     */
    private String strCodeView;
    private Toolbar toolbar;
    private TextView tvError;
    /**
     * Full URL for the add-user request, built once in the constructor from two Constants values
     * and read by completeRegister's worker thread.
     */
    final String adduserUrl;
    private TextInputLayout inputLayoutPhone;
    private EditText editCodeView;
    private ImageView ivCodeView;
    private Button buttonCode;
    private TextInputLayout inputLayoutCode;
    private TextInputLayout inputLayoutAccount;
    private TextInputLayout inputLayoutPassword;
    private Button buttonRegister;

    /**
     * Counts down 60 seconds in 1-second ticks once a code request passes its checks. Each tick
     * disables the code button, greys it and shows the whole seconds left, found by integer
     * division: 42500 ms left shows 42. onFinish restores the label and colour and enables the
     * button again.
     */
    private final CountDownTimer timer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            buttonCode.setEnabled(false);
            buttonCode.setText(String.format(Locale.SIMPLIFIED_CHINESE,"(%d)秒后获取",millisUntilFinished/1000));
            buttonCode.setBackgroundColor(getResources().getColor(R.color.color_asbestos));
        }
        @Override
        public void onFinish() {
            buttonCode.setText(getString(R.string.get_verify));
            buttonCode.setBackgroundColor(getResources().getColor(R.color.color_pumpkin));
            buttonCode.setEnabled(true);
        }
    };

    /**
     * adduserUrl is a final instance field, so it has to be assigned here or at its declaration.
     */
    public RegisterActivity() {
        adduserUrl= Constants.ACCOUNT_SYSTEM_BASE_URL + Constants.ADD_USER_URL;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
        // With resize mode the window shrinks when the soft keyboard opens, so the lower fields
        // and the register button can still be scrolled into view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops pending ticks from updating the button after the activity is destroyed.
        if(timer != null){
            timer.cancel();
        }
        super.onDestroy();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Shared by the two button branches. Each branch reads the typed captcha again, so neither
        // relies on an earlier click.
        String codeView;
        switch (v.getId()){
            // Tapping the image redraws the captcha and stores the text that CodeUtil now reports,
            // so text typed for the old image no longer matches.
            case R.id.iv_show_code_register:
                ivCodeView.setImageBitmap(CodeUtil.getInstance().createBitmap());
                strCodeView = CodeUtil.getInstance().getCode();
                LogUtil.d(TAG,"验证码:"+strCodeView);
                break;
            // Code request: the phone must be non-empty and pass isMobileNO, and then the captcha
            // must be typed and match. The first failed check shows its message and returns before
            // the timer starts or anything is sent. Phone errors appear on the phone input layout;
            // captcha errors appear in tvError.
            case R.id.verify_register_btn:
                String strPhone = Objects.requireNonNull(inputLayoutPhone.getEditText()).getText().toString().trim();
                codeView = editCodeView.getText().toString().trim();
                LogUtil.d(TAG, "strCodeView = " + strCodeView + ", codeView = " + codeView);
                if (TextUtils.isEmpty(strPhone)) {
                    inputLayoutPhone.setError(getString(R.string.phone_cannot_empty));
                    return;
                } else if (!PatternUtil.isMobileNO(strPhone)) {
                    inputLayoutPhone.setError(getString(R.string.mobile_error));
                    return;
                } else if (TextUtils.isEmpty(codeView)) {
                    tvError.setText(getString(R.string.codeviewisnull));
                    return;
                } else if (strCodeView.compareToIgnoreCase(codeView) != 0) {
                    tvError.setText(getString(R.string.codeview_error));
                    return;
                }
                // The countdown starts before the request is sent, so the button stays locked for
                // the full minute even if the request later fails.
                if(timer != null){
                    timer.start();
                }
                // Request body: account type 0, with the trimmed phone number as the account.
                final String json="{\"accounttype\":0,\"account\":\""+strPhone+"\"}";
                // The reply is only parsed and logged on this worker thread. Nothing is shown to
                // the user and no view is touched from here.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String response = null;
                        try {
                            response = HttpsUtil.post(Constants.VERIFY_CODE_SYSTEM_URL,json);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        LogUtil.i(TAG,"返回结果："+response);
                        // response stays null after an IOException, and Gson returns null for null
                        // input, hence the null check.
                        ErrorResult errorResult = new Gson().fromJson(response, ErrorResult.class);
                        if (errorResult != null) {
                            LogUtil.i(TAG,"gson:"+errorResult.getError_code()+",error:"+errorResult.getError_msg());
                        }
                    }
                }).start();
                break;
            // Registration checks run in this order, and only the first failure is shown in
            // tvError: captcha present and matching, phone non-empty, SMS code, account and
            // password non-empty, phone format, account length, password length, then the account
            // and password patterns. For example, a valid phone and captcha with a 5-character
            // account shows the account-length message, and the pattern checks are never reached.
            case R.id.reg_button_register:
                codeView = editCodeView.getText().toString().trim();
                strPhone = Objects.requireNonNull(inputLayoutPhone.getEditText()).getText().toString().trim();
                String textCode = inputLayoutCode.getEditText().getText().toString().trim();
                String textAccount = inputLayoutAccount.getEditText().getText().toString().trim();
                String textPassword = inputLayoutPassword.getEditText().getText().toString().trim();
                LogUtil.d(TAG, "strCodeView = " + strCodeView + ", codeView = " + codeView);
                if (TextUtils.isEmpty(codeView)) {
                    tvError.setText(getString(R.string.codeviewisnull));
                } else if (strCodeView.compareToIgnoreCase(codeView) != 0) {
                    tvError.setText(getString(R.string.codeview_error));
                } else if (TextUtils.isEmpty(strPhone)) {
                    tvError.setText(getString(R.string.phone_cannot_empty));
                } else if (TextUtils.isEmpty(textCode)) {
                    tvError.setText(getString(R.string.verify_can_not_empty));
                } else if (TextUtils.isEmpty(textAccount)) {
                    tvError.setText(getString(R.string.account_can_not_empty));
                } else if (TextUtils.isEmpty(textPassword)) {
                    tvError.setText(getString(R.string.pwd_can_not_empty));
                } else if (!PatternUtil.isMobileNO(strPhone)) {
                    tvError.setText(getString(R.string.mobile_error));
                } else if (textAccount.length() < 6 | textAccount.length() > 16) {
                    tvError.setText(getString(R.string.account_length_error));
                } else if (textPassword.length() < 6 | textPassword.length() > 16) {
                    tvError.setText(getString(R.string.pwd_length_error));
                } else if (!PatternUtil.isNumberOrChar(textAccount)) {
                    tvError.setText(getString(R.string.account_error));
                } else if (!PatternUtil.isPwdValidate(textPassword)) {
                    tvError.setText(getString(R.string.pwd_error));
                } else {
                    // Clears any earlier error. The button stays disabled until the server reply,
                    // or a failed request, re-enables it, which blocks a duplicate submit.
                    tvError.setText("");
                    buttonRegister.setEnabled(false);
                    buttonRegister.setBackgroundColor(getResources().getColor(R.color.color_asbestos));
                    completeRegister(strPhone,textCode,textAccount,textPassword);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the add-user body and posts it to adduserUrl on a background thread. The body holds
     * the login name, the phone, the SMS code, the hashed password and its salt, with empty
     * strings for nickname, email, ext and the email code. The caller has already disabled the
     * register button, and both outcomes below re-enable it on the UI thread.
     */
    private void completeRegister(String phone,String phoneverifycode,String loginname,String pwd) {
        // A new 32-character salt is drawn on every call, so the same password yields a different
        // hash on each attempt. The salt is sent in the same body as the hash.
        String strRandom = StringUtil.getRandomString(32);
        // The salt is appended to the password before SHA-256 hashing; only the hash leaves the
        // device, never the plain password.
        String pwdEncrypted = EncryptUtil.encryptSHA256ToString(pwd+strRandom);
        final String adduserJson = "{\"loginname\":\"" + loginname
                + "\",\"nickname\":\"\",\"email\":\"\",\"phonenum\":\"" + phone
                + "\",\"pwd\":\"" + pwdEncrypted + "\",\"ext\":\"\",\"salt\":\"" + strRandom
                + "\",\"phoneverifycode\":\"" + phoneverifycode + "\",\"emailverifycode\":\"\"}";
        LogUtil.i(TAG,"注册:"+loginname);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result=HttpsUtil.post(adduserUrl,adduserJson);
                    LogUtil.i(TAG,"注册结果:"+result);
                    // The reply is parsed on the worker thread. regResult is final so the UI
                    // runnable can read it.
                    final RegResult regResult = new Gson().fromJson(result, RegResult.class);
                    //更新TextView
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            buttonRegister.setEnabled(true);
                            buttonRegister.setBackgroundColor(getResources().getColor(R.color.color_pumpkin));
                            // error_code 0 means success and closes the screen. Any other code
                            // shows the server's error message after the fixed prefix; an empty
                            // reply (no result) shows the prefix alone.
                            if(regResult != null && regResult.getError_code() == 0){
                                Toast.makeText(RegisterActivity.this,getString(R.string.register_success),Toast.LENGTH_SHORT).show();
                                finish();
                            }else{
                                tvError.setText(getString(R.string.register_error)+(regResult == null ? "" : regResult.getError_msg()));
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    // The request failed: the button comes back so the user can retry.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            buttonRegister.setEnabled(true);
                            buttonRegister.setBackgroundColor(getResources().getColor(R.color.color_pumpkin));
                            tvError.setText(getString(R.string.register_error)+getString(R.string.request_fail));
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Handles touches that no child view consumed. When a view has focus, the keyboard is hidden
     * and the result of hideSoftInputFromWindow is returned as the consumed flag, so the default
     * handling is skipped. With no focus, the event goes to the superclass.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            return inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Binds the views, sets the toolbar title and the back action, draws the first captcha and
     * makes this activity the click listener for the image and both buttons. It must run after
     * setContentView, because findViewById searches the inflated layout.
     */
    private void initView() {
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.register));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvError = findViewById(R.id.tv_error_register);
        inputLayoutPhone = findViewById(R.id.phone_register_input_layout);
        editCodeView = findViewById(R.id.et_code_view_register);
        ivCodeView = findViewById(R.id.iv_show_code_register);
        buttonCode = findViewById(R.id.verify_register_btn);
        inputLayoutCode = findViewById(R.id.code_input_layout_register);
        inputLayoutAccount = findViewById(R.id.account_input_layout_register);
        inputLayoutPassword = findViewById(R.id.password_input_layout_register);
        buttonRegister = findViewById(R.id.reg_button_register);
        // The first captcha and its text are set before the listeners are attached, so strCodeView
        // holds a value by the time any button can be clicked.
        ivCodeView.setImageBitmap(CodeUtil.getInstance().createBitmap());
        strCodeView = CodeUtil.getInstance().getCode();
        ivCodeView.setOnClickListener(this);
        buttonCode.setOnClickListener(this);
        buttonRegister.setOnClickListener(RegisterActivity.this);
    }

    private void registerTimerReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("RUNNING");
        intentFilter.addAction("ENDED");
        registerReceiver(mCountDownTimerReceiver, intentFilter);
    }

    private final BroadcastReceiver mCountDownTimerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (Objects.requireNonNull(intent.getAction())) {
                case "RUNNING":
                    final long timeMillis = intent.getLongExtra("Time", 0);
                    buttonCode.setEnabled(false);
                    buttonCode.setText(String.format(Locale.SIMPLIFIED_CHINESE,"(%d)秒后获取",timeMillis));
                    buttonCode.setBackgroundColor(getResources().getColor(R.color.color_asbestos));
                    break;
                case "ENDED":
                    buttonCode.setText(getString(R.string.get_verify));
                    buttonCode.setBackgroundColor(getResources().getColor(R.color.color_pumpkin));
                    buttonCode.setEnabled(true);
                    break;
            }
        }
    };
}
