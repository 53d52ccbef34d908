/*
 * Lets a user set a new password using a phone number and an SMS verification code. The code
 * button checks the phone, sends the code request on a background thread and starts a 60-second
 * lockout. The reset button checks the fields, salts and hashes the new password with SHA-256,
 * posts it, and reports the result in a toast on the UI thread. A successful reset closes the
 * screen. The countdown timer is cancelled in onDestroy.
 */
package com.belvolix.cloud.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.belvolix.cloud.common.Constants;
import com.belvolix.cloud.R;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.pojo.RegResult;
import com.belvolix.cloud.utils.EncryptUtil;
import com.belvolix.cloud.utils.HttpsUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.belvolix.cloud.utils.PatternUtil;
import com.belvolix.cloud.utils.StringUtil;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

/**
 * Reset password
 */
public class ResetPwdActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ResetPwdActivity.class.getSimpleName();
    TextInputLayout textInputLayoutNewPwd;
    TextInputLayout textInputLayoutConfirmNewPwd;
    TextInputLayout textInputLayoutPhone;
    TextInputLayout textInputLayoutCode;
    Button btnCode;
    Button btnReset;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd);
        Toolbar toolbarResetPwd = findViewById(R.id.tool_bar_reset_pwd);
        setSupportActionBar(toolbarResetPwd);
        Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.reset_pwd));
        toolbarResetPwd.setNavigationOnClickListener(v -> finish());

        textInputLayoutNewPwd = findViewById(R.id.reset_new_pwd_input_layout);
        textInputLayoutConfirmNewPwd = findViewById(R.id.confirm_reset_new_pwd_input_layout);
        textInputLayoutPhone = findViewById(R.id.reset_new_pwd_input_layout_phone);
        textInputLayoutCode = findViewById(R.id.text_verify_code_input_layout);
        btnCode = findViewById(R.id.reset_verify_code_btn);
        btnReset = findViewById(R.id.button_reset_pwd);

        btnCode.setOnClickListener(this);
        btnReset.setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        if(timer != null){
            timer.cancel();
        }
        super.onDestroy();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // All four fields are read without trimming on every click, whichever button was pressed.
        // Only the branch for that button uses them.
        final String resetNewPwd = textInputLayoutNewPwd.getEditText().getText().toString();
        String confirmNewPwd = textInputLayoutConfirmNewPwd.getEditText().getText().toString();
        String phone = textInputLayoutPhone.getEditText().getText().toString();
        final String verifyCode = textInputLayoutCode.getEditText().getText().toString();
        final String json;
        switch (view.getId()){
            // The phone must be non-empty and a valid mobile number. Either failure shows a toast
            // and returns before the request is sent or the countdown starts.
            case R.id.reset_verify_code_btn:
                if(phone.length() == 0) {
                    Toast.makeText(ResetPwdActivity.this, getString(R.string.phone_cannot_empty), Toast.LENGTH_SHORT).show();
                    return;
                } else if(!PatternUtil.isMobileNO(phone)) {
                    Toast.makeText(ResetPwdActivity.this, getString(R.string.mobile_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                json ="{\"accounttype\":0,\"account\":\""+phone+"\"}";
                // The reply is only logged. The toast below appears at once, before the request
                // finishes, so it does not confirm that a code was sent.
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
                    }
                }).start();
                Toast.makeText(ResetPwdActivity.this, "验证码短信发送中", Toast.LENGTH_SHORT).show();
                // The timer starts without waiting for the reply, so a failed request still locks
                // the button for 60 seconds.
                if(timer != null){
                    timer.start();
                }
                break;
            // Checks run in this order and stop at the first failure: new password and
            // confirmation non-empty, phone and code non-empty, phone format, then the two
            // passwords equal. This branch has no length or pattern rule for the new password.
            case R.id.button_reset_pwd:
                if(resetNewPwd.length() == 0){
                    Toast.makeText(ResetPwdActivity.this, getString(R.string.pwd_can_not_empty), Toast.LENGTH_SHORT).show();
                    return;
                } else if(confirmNewPwd.length() == 0){
                    Toast.makeText(ResetPwdActivity.this, getString(R.string.confirm_new_pwd), Toast.LENGTH_SHORT).show();
                    return;
                }else if(phone.length() == 0){
                    Toast.makeText(ResetPwdActivity.this, getString(R.string.phone_cannot_empty), Toast.LENGTH_SHORT).show();
                    return;
                } else if(verifyCode.length() == 0){
                    Toast.makeText(ResetPwdActivity.this, getString(R.string.verify_can_not_empty), Toast.LENGTH_SHORT).show();
                    return;
                } else if(!PatternUtil.isMobileNO(phone)) {
                    Toast.makeText(ResetPwdActivity.this, getString(R.string.mobile_error), Toast.LENGTH_SHORT).show();
                    return;
                } else if(!resetNewPwd.equals(confirmNewPwd)) {
                    Toast.makeText(ResetPwdActivity.this, getString(R.string.pwd_not_equal), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The same scheme as registration: SHA-256 of the new password followed by a fresh
                // 32-character random salt, with the salt sent alongside the hash.
                String random = StringUtil.getRandomString(32);
                String encryptPwd = EncryptUtil.encryptSHA256ToString(resetNewPwd+random);
                final String resetPwdJson = "{\"phonenum\":\""+phone+"\",\"phoneverifycode\":\""+verifyCode
                        +"\",\"pwd\":\""+ encryptPwd + "\",\"salt\":\""+random+"\"}";

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String result;
                        try {
                            result = HttpsUtil.post(Constants.ACCOUNT_SYSTEM_BASE_URL + Constants.RESET_PWD_URL,resetPwdJson);
                            LogUtil.i(TAG,"重置结果:"+result);
                            final RegResult regResult = new Gson().fromJson(result, RegResult.class);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // error_code 0 is success and closes the screen. Any other
                                    // code, or an empty reply, shows a generic failure toast
                                    // without the server's message.
                                    if(regResult != null && regResult.getError_code() == 0){
                                        Toast.makeText(ResetPwdActivity.this, getString(R.string.reset_success), Toast.LENGTH_SHORT).show();
                                        finish();
                                    } else {
                                        Toast.makeText(ResetPwdActivity.this, getString(R.string.reset_fail), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } catch (IOException | JsonSyntaxException e) {
                            e.printStackTrace();
                            runOnUiThread(() -> Toast.makeText(ResetPwdActivity.this, getString(R.string.reset_fail), Toast.LENGTH_SHORT).show());
                        }
                    }
                }).start();
                break;
            default:
                break;
        }
    }

    /**
     * A 60-second countdown with 1-second ticks. Each tick disables the code button and shows the
     * whole seconds left, so 30400 ms shows 30, and onFinish re-enables it. As a field it is
     * created with the instance, so it already exists when onDestroy cancels it.
     */
    private final CountDownTimer timer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            btnCode.setEnabled(false);
            btnCode.setText(String.format(Locale.SIMPLIFIED_CHINESE,"(%d)秒后获取",millisUntilFinished/1000));
            btnCode.setBackgroundColor(getResources().getColor(R.color.color_asbestos));
        }
        @Override
        public void onFinish() {
            btnCode.setText(getString(R.string.get_verify));
            btnCode.setBackgroundColor(getResources().getColor(R.color.color_pumpkin));
            btnCode.setEnabled(true);
        }
    };
}
