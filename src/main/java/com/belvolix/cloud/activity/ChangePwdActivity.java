/*
 * Lets the signed-in user change their password. onCreate loads the access token and the current
 * salt from the "config" preferences. The submit button checks the three fields in order, hashes
 * the old password with the stored salt and the new one with a fresh random salt, and posts the
 * JSON from a background thread. The result comes back as a Message to a Handler on the main
 * thread. On success the Handler shows a toast, sets a result code for the caller and finishes; on
 * failure it only shows a toast.
 */
package com.belvolix.cloud.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.belvolix.cloud.common.Constants;
import com.belvolix.cloud.R;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.pojo.ErrorResult;
import com.belvolix.cloud.utils.EncryptUtil;
import com.belvolix.cloud.utils.HttpsUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.belvolix.cloud.utils.SPUtils;
import com.belvolix.cloud.utils.StringUtil;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

public class ChangePwdActivity extends BaseActivity {
    private static final String TAG = ChangePwdActivity.class.getSimpleName();

    private TextInputLayout inputLayoutOldPwd, inputLayoutNewPwd, inputLayoutConfirmNewPwd;
    /**
     * Message codes sent from the worker thread to handler.
     */
    private static final int MSG_WHAT_CHANGE_PWD_SUCCESS = 0x01;
    private static final int MSG_WHAT_CHANGE_PWD_FAIL = 0x02;

    final String mChangePwdUrl = Constants.ACCOUNT_SYSTEM_BASE_URL + Constants.CHANGE_PWD_URL;
    private String accessToken;
    private String applySalt;


    /**
     * The no-argument Handler binds to the Looper of the thread that creates it. Field
     * initialisers run while the activity is built on the main thread, so handleMessage runs on
     * the main thread and may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_CHANGE_PWD_SUCCESS:
                    Toast.makeText(ChangePwdActivity.this, getString(R.string.change_pwd_success), Toast.LENGTH_SHORT).show();
                    //返回修改成功的结果
                    setResult(Constants.RESULT_CODE_CHANGE_PWD_ACTIVITY);
                    // finish follows setResult so the caller receives
                    // RESULT_CODE_CHANGE_PWD_ACTIVITY when this activity closes.
                    finish();
                    break;
                case MSG_WHAT_CHANGE_PWD_FAIL:
                    Toast.makeText(ChangePwdActivity.this, getString(R.string.change_pwd_fail), Toast.LENGTH_SHORT).show();
                    // The error text placed in msg.obj is not read here; the toast is the same for
                    // every failure.
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        SPUtils spUtils = new SPUtils(getApplicationContext(), "config");
        accessToken = spUtils.getString("access_token");
        applySalt = spUtils.getString("apply_salt");
        //设置 ToolBar为actionBar
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.change_pwd));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //旧密码，新密码，再次输入新密码
        inputLayoutOldPwd = findViewById(R.id.old_pwd_input_layout);
        inputLayoutNewPwd = findViewById(R.id.new_pwd_input_layout);
        inputLayoutConfirmNewPwd = findViewById(R.id.confirm_new_pwd_input_layout);
        //提交修改
        Button btnChangePwd = findViewById(R.id.button_change_pwd);
        btnChangePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String oldPwd = inputLayoutOldPwd.getEditText().getText().toString();
                String newPwd = inputLayoutNewPwd.getEditText().getText().toString();
                String confirmPwd = inputLayoutConfirmNewPwd.getEditText().getText().toString();
                // Fields are checked in order, and only the first failing one gets an error.
                // Clearing the earlier errors removes messages left from a previous attempt.
                if (TextUtils.isEmpty(oldPwd)) {
                    inputLayoutOldPwd.setError(getString(R.string.old_pwd_null));
                } else {
                    inputLayoutOldPwd.setError(null);
                    if (TextUtils.isEmpty(newPwd)) {
                        inputLayoutNewPwd.setError(getString(R.string.new_pwd_null));
                    } else {
                        inputLayoutNewPwd.setError(null);
                        // An empty or mismatched confirmation both show the same error on the
                        // confirm field.
                        if (TextUtils.isEmpty(confirmPwd) || !newPwd.equals(confirmPwd)) {
                            inputLayoutConfirmNewPwd.setError(getString(R.string.confirm_pwd));
                        } else {
                            inputLayoutConfirmNewPwd.setError(null);
                            //旧密码加密
                            String shaOldPwd = EncryptUtil.encryptSHA256ToString(oldPwd + applySalt);
                            // A new 32-character salt is made for each submit and sent in the body
                            // next to the new digest.
                            final String salt = StringUtil.getRandomString(32);
                            String shaNewPwd = EncryptUtil.encryptSHA256ToString(newPwd + salt);
                            //oldpwd和pwd都是摘要值
                            final String jsonChangePwd = "{\"accesstoken\":\"" + accessToken
                                    + "\",\"oldpwd\":\"" + shaOldPwd + "\",\"pwd\":\"" + shaNewPwd + "\",\"salt\":\"" + salt + "\"}";
                            LogUtil.d(TAG, "修改密码请求");
                            // The network call runs off the main thread; the outcome returns only
                            // through handler.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String result = HttpsUtil.post(mChangePwdUrl, jsonChangePwd);

                                        // Gson returns null for an empty body, so a null result is
                                        // treated as failure below.
                                        ErrorResult errorResult = new Gson().fromJson(result, ErrorResult.class);
                                        LogUtil.d(TAG, "修改密码返回:" + result);
                                        Message message = new Message();
                                        // An error_code of 0 counts as success; any other value,
                                        // or a null result, is a failure.
                                        if (errorResult != null && errorResult.getError_code() == 0) {
                                            //修改成功
                                            LogUtil.d(TAG, "修改密码成功");
                                            message.what = MSG_WHAT_CHANGE_PWD_SUCCESS;
                                        } else {
                                            //修改失败
                                            LogUtil.d(TAG, "修改密码失败:" + result);
                                            message.what = MSG_WHAT_CHANGE_PWD_FAIL;
                                            message.obj = errorResult == null ? null : errorResult.getError_msg();
                                        }
                                        handler.sendMessage(message);
                                    } catch (IOException | JsonSyntaxException e) {
                                        e.printStackTrace();
                                        handler.sendEmptyMessage(MSG_WHAT_CHANGE_PWD_FAIL);
                                    }
                                }
                            }).start();
                        }
                    }
                }
            }
        });
    }
}
