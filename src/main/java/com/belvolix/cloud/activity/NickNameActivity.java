/*
 * Lets the user edit their nickname. onCreate reads the access token from the "config" preferences
 * and the UserResult passed in under "user_data", then fills the field with the current nickname.
 * Choosing the save item checks the text, builds a JSON update body by joining strings, and posts
 * it on a new worker thread. The worker turns the parsed error_code into a success or failure
 * message for the main-thread handler, which either returns the updated UserResult and closes the
 * screen or shows a failure toast. userResult is shared by both threads, and the worker writes the
 * new nickname into it before sending the success message.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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
import com.belvolix.cloud.utils.SPUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

public class NickNameActivity extends BaseActivity {

    private final static String TAG = "NickNameActivity";
    /**
     * Codes the worker thread sends to handler, which switches on them, so a new outcome needs
     * both a constant and a case.
     */
    private static final int MSG_WHAT_CHANGE_NICK_SUCCESS = 0x01;  // 修改昵称返回信息what
    private static final int MSG_WHAT_CHANGE_NICK_FAIL = 0x02;

    private TextInputLayout inputLayoutNick;
    private String accessToken;
    private UserResult userResult;
    /**
     * Bound to the main Looper so the toasts, setResult and finish run on the UI thread even
     * though the messages are sent from the worker thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_WHAT_CHANGE_NICK_SUCCESS:     // 修改昵称成功
                    Toast.makeText(NickNameActivity.this,
                            getString(R.string.modify_success), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    // userResult already holds the new nickname here, because the worker sets it
                    // before sending the success message, so the caller receives the updated
                    // object.
                    intent.putExtra("user_data", userResult);
                    setResult(Constants.RESULT_CODE_NICK_NAME_ACTIVITY, intent);
                    finish();
                    break;
                case MSG_WHAT_CHANGE_NICK_FAIL:     // 修改昵称失败
                    Toast.makeText(NickNameActivity.this,
                            getString(R.string.modify_fail), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    // 转义会破坏手工拼接JSON的字符
    private static String escapeJson(String value) {
        // Backslashes are replaced first so the backslashes added before quotes are not doubled
        // again; for example a"b\ becomes a"b\\ and then a\"b\\.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nick_name);

        SPUtils spUtils = new SPUtils(getApplicationContext(), "config");
        accessToken = spUtils.getString("access_token");

        // 从上一个Activity中得到传递的UserResult数据
        Intent intent = getIntent();
        // userResult must be non-null, since the field is filled from it below and the save path
        // reads its other fields into the request.
        userResult = intent.getParcelableExtra("user_data");

        // 初始化Toolbar
        Toolbar toolbar = findViewById(R.id.tool_bar_nick_name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.nick_name));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        inputLayoutNick = findViewById(R.id.change_nick_input_layout);
        // Filling the field with the current value means that saving without an edit sends
        // nothing, because the save path compares against this same nickname.
        inputLayoutNick.getEditText().setText(userResult.getNickname());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // While a view has focus, the touch is used only to hide the keyboard and super is
            // skipped; the return value says whether hiding succeeded.
            return imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 保存新的昵称
        if (item.getItemId() == R.id.save) {
            final String strNewNick = inputLayoutNick.getEditText().getText().toString();

            // Empty text shows an inline error; text equal to the current nickname sends no
            // request and shows nothing.
            if (TextUtils.isEmpty(strNewNick)) {
                inputLayoutNick.setError("昵称为空");
            } else if (!strNewNick.equals(userResult.getNickname())) {
                // The body resends the login name, email and phone from userResult with the new
                // nickname, and leaves ext and both verify codes empty; only the nickname goes
                // through escapeJson.
                final String jsonUserMsg = "{\"accesstoken\":\"" + accessToken
                        + "\",\"loginname\":\"" + userResult.getLoginname()
                        + "\",\"nickname\":\"" + escapeJson(strNewNick)
                        + "\",\"email\":\"" + userResult.getEmail()
                        + "\",\"phonenum\":\"" + userResult.getPhonenum()
                        + "\",\"ext\":\"\",\"phoneverifycode\":\"\",\"emailverifycode\":\"\"}";
                LogUtil.d(TAG, "修改昵称:" + strNewNick);
                // 新开子线程
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String url = Constants.ACCOUNT_SYSTEM_BASE_URL + Constants.CHANGE_USER_MSG_URL;
                            String response = HttpsUtil.post(url, jsonUserMsg);
                            ErrorResult result = new Gson().fromJson(response, ErrorResult.class);
                            Message message = handler.obtainMessage();
                            // Success needs a parsed body with error_code 0; a null result, such
                            // as Gson gives for an empty response, or any other code counts as
                            // failure.
                            if (result != null && result.getError_code() == 0) {
                                LogUtil.d(TAG, "修改昵称成功");
                                message.what = MSG_WHAT_CHANGE_NICK_SUCCESS;
                                // 更新userResult昵称
                                userResult.setNickname(strNewNick);
                            } else {
                                LogUtil.d(TAG, "修改昵称失败:" + response);
                                message.what = MSG_WHAT_CHANGE_NICK_FAIL;
                            }
                            handler.sendMessage(message);
                        } catch (IOException | JsonSyntaxException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(MSG_WHAT_CHANGE_NICK_FAIL);
                        }
                    }
                }).start();
            }
        }
        // super is still called after save, so the item also goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
