/*
 * Lets the user change the account email. The screen shows the current email from the "user_data"
 * extra. A button requests a verification code for the typed address, and the save menu item sends
 * that address with the typed code and the rest of the user record. Both requests run on plain
 * background threads through HttpsUtil.post and parse the reply as ErrorResult. The code request
 * reports back through runOnUiThread as error text under the email field. The save request reports
 * through mHandler, which finishes the activity with the updated record on success.
 */
package com.belvolix.cloud.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

public class EmailActivity extends BaseActivity {

    /**
     * Log tag for the LogUtil output of the verification-code request.
     */
    private static final String TAG = EmailActivity.class.getSimpleName();

    /**
     * Message codes posted from the save thread to mHandler; the handler's switch ignores any
     * other value.
     */
    private static final int MSG_WHAT_EMAIL_SUCCESS = 1;
    private static final int MSG_WHAT_EMAIL_FAIL = 2;

    private TextInputLayout inputLayoutEmail;
    private TextInputLayout inputLayoutVerify;
    /**
     * Starts the verification-code request for whatever address is in the email field when tapped.
     */
    private Button fButtonVerify;

    /**
     * Sent as "accesstoken" in the save request; read once in onCreate from the "config"
     * preferences.
     */
    private String accessToken;
    /**
     * User record from the caller. It is null when the extra is absent, and then the field shows
     * the unbound notice and save only closes the screen.
     */
    private UserResult userResult;

    /**
     * Bound to the main looper so handleMessage can show toasts and finish the activity, although
     * its messages come from the save thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_WHAT_EMAIL_SUCCESS:
                    Toast.makeText(EmailActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    // On success the caller gets result code 105 with the userResult that came in
                    // as "user_data", holding the new email.
                    intent.putExtra("user_data", userResult);
                    setResult(Constants.RESULT_CODE_EMAIL_ACTIVITY, intent);
                    finish();
                    break;
                case MSG_WHAT_EMAIL_FAIL:
                    // A failure keeps the screen open, so the user can retry the save with the
                    // same input.
                    Toast.makeText(EmailActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email);
        userResult = getIntent().getParcelableExtra("user_data");
        SPUtils spUtils = new SPUtils(getApplicationContext(), "config");
        accessToken = spUtils.getString("access_token");
        Toolbar toolbar = findViewById(R.id.tool_bar_back_email);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("邮箱");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        inputLayoutEmail = findViewById(R.id.email_input_layout_email);
        inputLayoutVerify = findViewById(R.id.verify_code_input_layout_email);
        fButtonVerify = findViewById(R.id.fbutton_get_verify_email);

        // Enabled up front because the email field's error text serves as the status line for both
        // validation and the verification-code request.
        inputLayoutEmail.setErrorEnabled(true);

        // 如果邮箱为空或者null都显示邮箱未绑定
        if (userResult != null && !TextUtils.isEmpty(userResult.getEmail())) {
            inputLayoutEmail.setError(null);
            // Prefilling the field means a save resends the current address when the user only
            // enters a code.
            inputLayoutEmail.getEditText().setText(userResult.getEmail());
        } else {
            inputLayoutEmail.setError("邮箱未绑定");
        }

        fButtonVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap re-validates the trimmed text. Empty text gives one error and a pattern
                // mismatch another, and the error is cleared between checks so only the latest
                // problem shows.
                final String email = inputLayoutEmail.getEditText().getText().toString().trim();
                if (TextUtils.isEmpty(email)) {
                    inputLayoutEmail.setError("邮箱为空");
                    return;
                } else {
                    inputLayoutEmail.setError(null);
                }
                if (!PatternUtil.isEmail(email)) {
                    inputLayoutEmail.setError("邮箱格式错误");
                    return;
                } else {
                    inputLayoutEmail.setError(null);
                }
                final String jsonStr = "{\"accounttype\":" + 1 + ",\"account\":\"" + email + "\"}";
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Stays null on IOException. Gson then returns null for it, as it does for
                        // an empty or unparsable reply, so no status text is shown.
                        String result = null;
                        try {
                            result = HttpsUtil.post(Constants.VERIFY_CODE_SYSTEM_URL, jsonStr);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        LogUtil.i(TAG, "返回结果：" + result);
                        Gson gson = new Gson();
                        ErrorResult parsed = null;
                        try {
                            parsed = gson.fromJson(result, ErrorResult.class);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                        // Copied into a final local so the UI-thread runnable can read the parse
                        // result.
                        final ErrorResult errorResult = parsed;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (errorResult != null) {
                                    // An error_code of 0 means the mail was sent, and any other
                                    // code shows the failure text. Either way the message replaces
                                    // the field's earlier validation error.
                                    if (errorResult.getError_code() == 0) {
                                        inputLayoutEmail.setError("验证邮件已发送,请尽快登录邮箱查收");
                                    } else {
                                        inputLayoutEmail.setError("请求邮件验证码失败");
                                    }
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the save item that onOptionsItemSelected handles; returning
        // true makes it show.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save:
                final String email = inputLayoutEmail.getEditText().getText().toString().trim();
                final String verifyCode = inputLayoutVerify.getEditText().getText().toString().trim();
                // The update is sent only with the user record, a non-empty, well-formed email and
                // a non-empty code. Otherwise the save item just closes the screen.
                if (userResult != null && !TextUtils.isEmpty(email) && PatternUtil.isEmail(email) && !TextUtils.isEmpty(verifyCode)) {
                    // The server takes the full user record, so loginname, nickname and phonenum
                    // are copied from userResult, and ext and phoneverifycode go empty.
                    final String jsonUserPwd = "{" +
                            "\"accesstoken\":\"" + accessToken + "\"," +
                            "\"loginname\":\"" + userResult.getLoginname() + "\"," +
                            "\"nickname\":\"" + userResult.getNickname() + "\"," +
                            "\"email\":\"" + email + "\"," +
                            "\"phonenum\":\"" + userResult.getPhonenum() + "\"," +
                            "\"ext\":\"\"," +
                            "\"phoneverifycode\":\"\"," +
                            "\"emailverifycode\":\"" + verifyCode + "\"" +
                            "}";
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // On IOException or an unparsable reply nothing is posted to
                                // mHandler, so the screen stays open with no message. An empty
                                // reply parses to null and counts as a failure.
                                String result = HttpsUtil.post(Constants.ACCOUNT_SYSTEM_BASE_URL + Constants.CHANGE_USER_MSG_URL, jsonUserPwd);
                                Gson gson = new Gson();
                                ErrorResult errorResult = gson.fromJson(result, ErrorResult.class);
                                // Obtained from mHandler so the message is delivered to the
                                // main-thread handler.
                                Message message = mHandler.obtainMessage();
                                if (errorResult != null && errorResult.getError_code() == 0) {
                                    message.what = MSG_WHAT_EMAIL_SUCCESS;
                                    // Updated before sendMessage so the record that handleMessage
                                    // puts in the result intent already holds the new email.
                                    userResult.setEmail(email);
                                } else {
                                    message.what = MSG_WHAT_EMAIL_FAIL;
                                }
                                mHandler.sendMessage(message);
                            } catch (IOException | JsonSyntaxException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    // Finishing without setResult returns RESULT_CANCELED to the caller.
                    finish();
                }
                break;
        }

        // Reached for every item, save included, after the switch; the base class handles any
        // other item.
        return super.onOptionsItemSelected(item);
    }
}
