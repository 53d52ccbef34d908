/*
 * Changes the account's phone number in two steps. The verify button checks the entered number and
 * posts a request for a verification code; the save menu item then checks the number and the code
 * and posts a profile update that carries the code. Both requests run on new worker threads and
 * report back through handler messages, which the handler turns into toasts, closing the screen
 * after a successful change. onCreate must run first, since it loads the access token from the
 * "config" preferences and the UserResult passed under "user_data", which the checks and both
 * requests use.
 */
package com.belvolix.cloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.belvolix.cloud.common.Constants;
import com.belvolix.cloud.R;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.pojo.ErrorResult;
import com.belvolix.cloud.pojo.UserResult;
import com.belvolix.cloud.utils.HttpsUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.belvolix.cloud.utils.PatternUtil;
import com.belvolix.cloud.utils.SPUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

public class PhoneActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = "PhoneActivity";
    /**
     * The two pairs of codes cover the verify-code request and the phone change; one handler
     * receives both, so all four values must stay distinct.
     */
    private static final int MSG_WHAT_VERIFY_CODE_SUCCESS = 0x01;  // 获取验证码成功
    private static final int MSG_WHAT_VERIFY_CODE_FAIL = 0x02;
    private static final int MSG_WHAT_CHANGE_PHONE_SUCCESS = 0x03;
    private static final int MSG_WHAT_CHANGE_PHONE_FAIL = 0x04;

    /**
     * Same endpoint the nickname screen posts to; the whole profile is resent with the new number.
     */
    private final String CHANGE_PHONE_URL = Constants.ACCOUNT_SYSTEM_BASE_URL + Constants.CHANGE_USER_MSG_URL;

    private String accessToken;
    private UserResult userResult;
    private TextInputLayout inputLayoutNewPhone;
    private TextInputLayout inputLayoutVerify;
    private Button fButtonVerify;

    /**
     * Created while the activity is constructed, and with no Looper argument it attaches to the
     * Looper of that constructing thread, which runs handleMessage.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // VERIFY_CODE_SUCCESS has no case and causes no visible action.
            switch (msg.what) {
                case MSG_WHAT_VERIFY_CODE_FAIL:
                    Toast.makeText(PhoneActivity.this,
                            getString(R.string.verify_fail), Toast.LENGTH_SHORT).show();
                    break;
                case MSG_WHAT_CHANGE_PHONE_SUCCESS: // 修改手机号码成功
                    Toast.makeText(PhoneActivity.this,
                            getString(R.string.change_phone_success), Toast.LENGTH_SHORT).show();
                    // 修改成功回传数据
                    setResult(Constants.RESULT_CODE_PHONE_ACTIVITY);
                    finish();
                    break;
                case MSG_WHAT_CHANGE_PHONE_FAIL:
                    Toast.makeText(PhoneActivity.this,
                            getString(R.string.modify_fail), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    // 转义会破坏手工拼接JSON的字符
    private static String escapeJson(String value) {
        // Same two replacements as the nickname screen; backslashes go first so those added before
        // quotes are not doubled.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone);

        Intent intent = getIntent();
        // Must be non-null: it fills the phone field and supplies the unchanged fields of the
        // update request.
        userResult = intent.getParcelableExtra("user_data");

        SPUtils spUtils = new SPUtils(getApplicationContext(), "config");
        accessToken = spUtils.getString("access_token");

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.phone));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        inputLayoutNewPhone = findViewById(R.id.new_phone_input_layout);
        inputLayoutVerify = findViewById(R.id.verify_input_layout);
        fButtonVerify = findViewById(R.id.fbutton_get_verify_phone);
        fButtonVerify.setOnClickListener(this);

        // Filled with the current number, so saving without an edit hits the unchanged-number
        // check.
        inputLayoutNewPhone.getEditText().setText(userResult.getPhonenum());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fbutton_get_verify_phone) {
            // 获取手机号码
            final String newPhone = inputLayoutNewPhone.getEditText().getText().toString().trim();
            if (TextUtils.isEmpty(newPhone)) {
                inputLayoutNewPhone.setError("手机号码为空");
            } else if (!PatternUtil.isMobileNO(newPhone)) {
                inputLayoutNewPhone.setError("手机号码格式错误");
            } else {
                // Clearing the error on the valid path removes an earlier message, such as the
                // empty-number error.
                inputLayoutNewPhone.setError(null);
                // This toast only confirms that the request was started; the outcome arrives later
                // through handler.
                Toast.makeText(PhoneActivity.this, "请求已发送", Toast.LENGTH_SHORT).show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The number goes in without escapeJson, after it has passed isMobileNO;
                        // accounttype is sent as 0.
                        String verifyJson = "{\"accounttype\":" +
                                "0,\"account\":\"" + newPhone + "\"}";
                        try {
                            String response = HttpsUtil.post(Constants.VERIFY_CODE_SYSTEM_URL, verifyJson);
                            ErrorResult errorResult = new Gson().fromJson(response, ErrorResult.class);
                            Message message = new Message();
                            // Success only sends VERIFY_CODE_SUCCESS, which the handler ignores,
                            // so the user sees a toast only when the request fails.
                            if (errorResult != null && errorResult.getError_code() == 0) {
                                LogUtil.d(TAG, "获取验证码成功");
                                message.what = MSG_WHAT_VERIFY_CODE_SUCCESS;
                            } else {
                                LogUtil.d(TAG, "获取验证码失败");
                                message.what = MSG_WHAT_VERIFY_CODE_FAIL;
                            }
                            handler.sendMessage(message);
                        } catch (IOException | JsonSyntaxException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(MSG_WHAT_VERIFY_CODE_FAIL);
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 若点击确认修改，则保存手机号码
        if (R.id.save == item.getItemId()) {
            // Both fields are read and trimmed on the main thread, and these final copies are what
            // the worker thread uses.
            final String strPhone = inputLayoutNewPhone.getEditText().getText().toString().trim();
            final String strVerify = inputLayoutVerify.getEditText().getText().toString().trim();

            // Each failed check sets its error and returns true, which ends the click without
            // calling super or starting a request.
            if (TextUtils.isEmpty(strPhone)) {
                inputLayoutNewPhone.setError(getString(R.string.phone_cannot_empty));
                return true;
            } else if (strPhone.equals(userResult.getPhonenum())) {
                inputLayoutNewPhone.setError("没有修改手机号码");
                return true;
            } else {
                // An error is cleared only once its check passes, so an old message stays until
                // the field is valid.
                inputLayoutNewPhone.setError(null);
            }

            if (TextUtils.isEmpty(strVerify)) {
                inputLayoutVerify.setError(getString(R.string.verify_empty));
                return true;
            } else {
                inputLayoutVerify.setError(null);
            }

            // 新开子线程，修改手机号码
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 拼接修改请求
                    String changePhoneRequest = "{\"accesstoken\":\"" + accessToken +
                            "\",\"loginname\":\"" + userResult.getLoginname() +
                            "\",\"nickname\":\"" + userResult.getNickname() +
                            "\",\"email\":\"" + userResult.getEmail() +
                            "\",\"phonenum\":\"" + escapeJson(strPhone) +
                            "\",\"ext\":\"" + "" +
                            "\",\"phoneverifycode\":\"" + escapeJson(strVerify) +
                            "\",\"emailverifycode\":\"" + "" + "\"}";
                    LogUtil.d(TAG, "修改手机号码请求: " + strPhone);
                    try {
                        String response = HttpsUtil.post(CHANGE_PHONE_URL, changePhoneRequest);
                        LogUtil.d(TAG, "修改手机号码: " + response);
                        ErrorResult errorResult = new Gson().fromJson(response, ErrorResult.class);
                        Message message = new Message();
                        // error_code 0 means the number changed; any other code, a null parse
                        // result or an exception leads to the failure toast, and the screen stays
                        // open.
                        if (errorResult != null && errorResult.getError_code() == 0) {
                            LogUtil.d(TAG, "修改手机号码成功");
                            message.what = MSG_WHAT_CHANGE_PHONE_SUCCESS;
                        } else {
                            LogUtil.d(TAG, "修改手机号码失败");
                            message.what = MSG_WHAT_CHANGE_PHONE_FAIL;
                        }
                        handler.sendMessage(message);
                    } catch (IOException | JsonSyntaxException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(MSG_WHAT_CHANGE_PHONE_FAIL);
                    }
                }
            }).start();
        }
        // Reached for other items or after a request has started; the early returns above skip it.
        return super.onOptionsItemSelected(item);
    }
}
