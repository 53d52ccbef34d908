/*
 * Shows the signed-in user's nickname, phone and email, fetched from the account server with the
 * access token stored in the "config" preferences. showInformation makes the request on a
 * background thread, keeps the parsed UserResult and signals the main-thread handler, which fills
 * the three text views. Tapping a row opens the matching editor screen with the UserResult.
 * onActivityResult then either shows the edited value or closes this screen with
 * RESULT_CODE_INFORMATION_ACTIVITY, passing a phone or password change on to the caller.
 */
package com.belvolix.cloud.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belvolix.cloud.common.Constants;
import com.belvolix.cloud.R;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.pojo.ErrorResult;
import com.belvolix.cloud.pojo.UserResult;
import com.belvolix.cloud.utils.HttpsUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.belvolix.cloud.utils.SPUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

public class InformationActivity extends BaseActivity {
    private static final String TAG = InformationActivity.class.getSimpleName();
    private static final int MSG_WHAT_USER_MSG = 1;
    private UserResult mUserResult = null;
    private TextView tvItemNickName;
    private TextView tvItemPhone;
    private TextView tvItemEmail;
    private TextView tvItemChangePwd;

    SPUtils spUtils;

    /**
     * The full user-info endpoint, made from the account server's base URL and the user-info path.
     */
    String userMsgUrl = Constants.ACCOUNT_SYSTEM_BASE_URL + Constants.GET_USER_MSG_URL;
    String accessToken = "";
    int expires = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);

        // Both token values are read once here, so a token stored later is not seen until the
        // activity is created again.
        spUtils = new SPUtils(getApplicationContext(), "config");
        accessToken = spUtils.getString("access_token");
        expires = spUtils.getInt("access_token_expires");

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.information));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout layoutNickName = findViewById(R.id.layout_item_nick_name);
        tvItemNickName = findViewById(R.id.tv_item_nick_name);
        LinearLayout layoutPhone = findViewById(R.id.layout_item_phone);
        tvItemPhone = findViewById(R.id.tv_item_phone);
        LinearLayout layoutEmail = findViewById(R.id.layout_item_email);
        tvItemEmail = findViewById(R.id.tv_item_email);
        LinearLayout layoutChangePwd = findViewById(R.id.layout_item_change_pwd);
        tvItemChangePwd = findViewById(R.id.tv_item_change_pwd);

        // Starts the fetch before the row listeners are set; until its reply arrives, mUserResult
        // is null and the nickname, phone and email rows ignore taps.
        showInformation();

        layoutNickName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor needs the current profile passed in as "user_data", so nothing opens
                // until the fetch has succeeded.
                if (mUserResult != null) {
                    Intent intent = new Intent(InformationActivity.this, NickNameActivity.class);
                    intent.putExtra("user_data", mUserResult);
                    startActivityForResult(intent, Constants.REQUEST_CODE_NICK_NAME_ACTIVITY);
                }
            }
        });

        layoutPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUserResult != null) {
                    Intent intent = new Intent(InformationActivity.this, PhoneActivity.class);
                    intent.putExtra("user_data", mUserResult);
                    startActivityForResult(intent, Constants.REQUEST_CODE_PHONE_ACTIVITY);
                }
            }
        });

        layoutEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUserResult != null) {
                    Intent intent = new Intent(InformationActivity.this, EmailActivity.class);
                    intent.putExtra("user_data", mUserResult);
                    startActivityForResult(intent, Constants.REQUEST_CODE_EMAIL_ACTIVITY);
                }
            }
        });

        // Changing the password needs no profile data, so this row works even before the fetch
        // completes.
        layoutChangePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InformationActivity.this, ChangePwdActivity.class);
                startActivityForResult(intent, Constants.REQUEST_CODE_CHANGE_PWD_ACTIVITY);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch needs both the request code and that screen's own result code, so a screen
        // closed any other way, such as with back, changes nothing. Nickname and email edits
        // return the updated UserResult and only refresh one row. Password and phone changes close
        // this screen so the caller can react.
        if (requestCode == Constants.REQUEST_CODE_CHANGE_PWD_ACTIVITY && resultCode == Constants.RESULT_CODE_CHANGE_PWD_ACTIVITY) {
            setResult(Constants.RESULT_CODE_INFORMATION_ACTIVITY);
            finish();
        } else if (requestCode == Constants.REQUEST_CODE_NICK_NAME_ACTIVITY && resultCode == Constants.RESULT_CODE_NICK_NAME_ACTIVITY) {
            mUserResult = data.getParcelableExtra("user_data");
            tvItemNickName.setText(mUserResult.getNickname());
        } else if (requestCode == Constants.REQUEST_CODE_PHONE_ACTIVITY && resultCode == Constants.RESULT_CODE_PHONE_ACTIVITY) {
            setResult(Constants.RESULT_CODE_INFORMATION_ACTIVITY);
            finish();
        } else if (requestCode == Constants.REQUEST_CODE_EMAIL_ACTIVITY && resultCode == Constants.RESULT_CODE_EMAIL_ACTIVITY) {
            mUserResult = data.getParcelableExtra("user_data");
            tvItemEmail.setText(mUserResult.getEmail());
        }
    }

    /**
     * Built with the no-argument constructor during activity construction, so it is tied to the
     * main thread's looper and may touch the views. It reads the mUserResult field, which the
     * worker thread set before sending the message.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_USER_MSG:
                    tvItemNickName.setText(mUserResult.getNickname());
                    tvItemPhone.setText(mUserResult.getPhonenum());
                    tvItemEmail.setText(mUserResult.getEmail());
                    break;
                default:
                    break;
            }
        }
    };

    public void showInformation() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The request body is a JSON object with one field, accesstoken, holding the
                    // stored token.
                    String content = "{\"accesstoken\":\"" + accessToken + "\"}";
                    String resultStr = HttpsUtil.post(userMsgUrl, content);
                    LogUtil.d(TAG, resultStr);
                    Gson gson = new Gson();
                    ErrorResult result = gson.fromJson(resultStr, ErrorResult.class);
                    // A reply with no error_msg is treated as success and parsed again as a
                    // UserResult. On an error, empty or unparsable reply or an IOException,
                    // mUserResult stays null, so the profile rows do nothing when tapped.
                    if (result != null && result.getError_msg() == null) {
                        mUserResult = gson.fromJson(resultStr, UserResult.class);
                        // The view update is handed to the main thread through the handler,
                        // because the views cannot be changed from this worker thread.
                        Message msg = new Message();
                        msg.what = MSG_WHAT_USER_MSG;
                        msg.obj = mUserResult;
                        handler.sendMessage(msg);
                    }
                } catch (IOException | JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
