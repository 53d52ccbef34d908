/*
 * Form for granting another account access to a bound device, or for changing an existing grant,
 * with a limit that either follows the device's own limit or ends on a date picked on screen.
 * onCreate resolves the edit type from the intent, publishes its handler through the static
 * mHandler and, in modify mode, fills and locks the name and account fields. The save menu
 * validates input and sends an AuthDevBind (add) or ModDevBind (modify) request through
 * HTCloudUtil. The reply comes back through editDevBindState, is posted to the handler and, on
 * error code 0, closes the screen.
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
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.belvolix.cloud.R;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.pojo.DevBind;
import com.belvolix.cloud.pojo.DevBindState;
import com.belvolix.cloud.pojo.ErrorResult;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EditDevBindActivity extends BaseActivity {
    private static final String TAG = EditDevBindActivity.class.getSimpleName();
    private static final int MSG_WHAT_EDIT_DEV_BIND = 1;
    /**
     * The field is static so the static editDevBindState can reach the handler of the most
     * recently created screen; each run of onCreate replaces it.
     */
    private static EditDevBindStateHandler mHandler;
    private EditDevBindStateHandler mEditDevBindStateHandler;
    private TextInputLayout mInputLayoutDevName,mInputLayoutAccount;
    private DatePicker mDatePicker;
    private DevBind.Device mDevice;
    private DevBindState.DeviceState mDeviceState;
    private int mLimittype;
    private String mLimittime;
    private int mYear,mMonth,mDay;
    private int nEditType;   //0:未定义，1：添加授权 2:修改授权
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_dev_bind);
        Intent intent = getIntent();
        if (intent != null){
            //0:未定义，1：添加授权 2:修改授权
            nEditType = intent.getIntExtra("devbindstate_edit_type",0);
            mDevice = intent.getParcelableExtra("device_data");
            mDeviceState = intent.getParcelableExtra("devbindstate_data");
            // When the caller passes no edit type, it is inferred: without devbindstate_data the
            // form adds (1), and with a passed state it modifies (2).
            if (nEditType == 0){
                if (mDeviceState == null){
                    nEditType = 1;
                } else {
                    nEditType = 2;
                }
            }
        }
        mEditDevBindStateHandler = new EditDevBindStateHandler();
        mHandler = mEditDevBindStateHandler;
        final Toolbar toolbar = findViewById(R.id.tool_bar_add_devbind);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.auth_device));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        mDatePicker = findViewById(R.id.date_picker_add_dev_bind);
        //设置开始时间为当前
        mDatePicker.setMinDate(calendar.getTimeInMillis());
        RadioButton followRadioButton = findViewById(R.id.radio_button_follow_add_dev_bind);
        RadioButton customRadioButton = findViewById(R.id.radio_button_custom_add_dev_bind);
        RadioGroup radioGroup = findViewById(R.id.radio_group_add_dev_bind);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // mLimittype 1 means a custom date taken from the picker and 0 means following the
                // device's own limit; the picker is shown only for 1. Before any choice, the field
                // keeps its default 0.
                switch (group.getCheckedRadioButtonId()){
                    case R.id.radio_button_custom_add_dev_bind:
                        mDatePicker.setVisibility(View.VISIBLE);
                        mLimittype = 1;
                        break;
                    case R.id.radio_button_follow_add_dev_bind:
                        mLimittype = 0;
                        mDatePicker.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        });
        mInputLayoutDevName = findViewById(R.id.input_layout_dev_name_add_dev_bind);
        mInputLayoutAccount = findViewById(R.id.input_layout_account_add_dev_bind);

        // Modify mode copies the stored grant into the form and disables the name and account
        // fields, so only the limit can change here.
        if (nEditType == 2 && mDeviceState != null){         //修改授权
            mLimittype = mDeviceState.getLimittimetype();
            mInputLayoutDevName.getEditText().setEnabled(false);
            mInputLayoutDevName.getEditText().setText(mDeviceState.getDevname());
            if (mDeviceState.getLimittimetype() == 0){
                followRadioButton.setChecked(true);
            } else if (mDeviceState.getLimittimetype() == 1){
                customRadioButton.setChecked(true);
                mDatePicker.setVisibility(View.VISIBLE);
                // The stored limit is parsed to set the picker's initial day; if parsing fails,
                // the empty catch leaves the picker at its default date. Calendar months are
                // zero-based like the picker's, so they pass through unchanged.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.SIMPLIFIED_CHINESE);
                try {
                    Date date = sdf.parse(mDeviceState.getLimittime());
                    Calendar  limitCalendar = Calendar.getInstance();
                    limitCalendar.setTime(date);
                    mDatePicker.init(limitCalendar.get(Calendar.YEAR),limitCalendar.get(Calendar.MONTH),limitCalendar.get(Calendar.DAY_OF_MONTH), null);
                } catch (ParseException e) {
                }
            }
            // The account field shows the nickname when one is set, otherwise the login name.
            String alias = TextUtils.isEmpty(mDeviceState.getNickname()) ?  mDeviceState.getLoginname() : mDeviceState.getNickname();
            mInputLayoutAccount.getEditText().setEnabled(false);
            mInputLayoutAccount.getEditText().setText(alias);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }
    @SuppressLint("ResourceType")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each failed check shows its error on the field and returns true, so nothing is sent; a
        // request that is sent falls through to the superclass call.
        if (item.getItemId() == R.id.save){
            if (nEditType == 1){         //添加
                String devName = mInputLayoutDevName.getEditText().getText().toString();
                String loginname = mInputLayoutAccount.getEditText().getText().toString();
                if (TextUtils.isEmpty(devName)) {
                    mInputLayoutDevName.setError(getString(R.string.input_dev_name));
                    return true;
                }
                if (TextUtils.isEmpty(loginname)) {
                    mInputLayoutAccount.setError(getString(R.string.input_auth_account_phone));
                    return true;
                }

                // For a custom limit the string is built from the picker. Its month is zero-based,
                // so index 2 becomes 3, and the parts carry no zero padding, so day 7 stays 7; the
                // time is always 00:00:00.
                String limittime;
                if (mLimittype == 0) {
                    limittime = mDevice.getLimittime();
                } else {
                    limittime = mDatePicker.getYear() + "-" + (mDatePicker.getMonth() + 1) + "-" + mDatePicker.getDayOfMonth() + " 00:00:00";
                }
                LogUtil.d(TAG, "LimitTime = " + limittime);
                HTCloudUtil.AuthDevBind authDevBind = new HTCloudUtil.AuthDevBind();
                authDevBind.devdbid = mDevice.getDevdbid();
                authDevBind.devtype = mDevice.getDevtype();
                // A new grant is always sent with power 0, and the device name is sent as bytes in
                // the platform default charset.
                authDevBind.power = 0;
                authDevBind.devname = devName.getBytes();
                authDevBind.limittimetype = mLimittype;
                authDevBind.limittime = limittime;
                authDevBind.account = loginname;
                HTCloudUtil.authDevBind(authDevBind);
            }else if (nEditType == 2){  //修改
                if (TextUtils.isEmpty(mInputLayoutDevName.getEditText().getText().toString())) {
                    mInputLayoutDevName.setError(getString(R.string.input_dev_name));
                    return true;
                }
                HTCloudUtil.ModDevBind modDevBind = new HTCloudUtil.ModDevBind();
                // The name comes from the stored grant rather than from the disabled field, and
                // dbid identifies which grant is changed; power and powertype are carried over
                // unchanged.
                modDevBind.devname = mDeviceState.getDevname().getBytes();
                modDevBind.devbindid = mDeviceState.getDbid();
                modDevBind.limittime = (mLimittype == 0) ? mDevice.getLimittime() : mDatePicker.getYear() + "-" + (mDatePicker.getMonth() + 1) + "-" + mDatePicker.getDayOfMonth() + " 00:00:00";
                modDevBind.limittimetype = mLimittype;
                modDevBind.power = mDeviceState.getPower();
                modDevBind.powertype = mDeviceState.getPowertype();
                HTCloudUtil.modDevBind(modDevBind, 2);
            }
        }
        // The superclass result is returned even after saving, so the toolbar and other menu items
        // still get their default handling.
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("HandlerLeak")
    private class EditDevBindStateHandler extends Handler {
        public EditDevBindStateHandler() {}

        public EditDevBindStateHandler(Looper looper) {}

        @Override
        public void dispatchMessage(Message msg) {
            // The reply is read as an ErrorResult: error code 0 shows a success toast and closes
            // the screen, while any other code shows a failure toast and keeps the form open for
            // another try.
            if (msg.what == MSG_WHAT_EDIT_DEV_BIND) {
                String result = new String((byte[]) msg.obj);
                Gson gson = new Gson();
                if (gson.fromJson(result, ErrorResult.class).getError_code() == 0) {
                    Toast.makeText(EditDevBindActivity.this, getString(R.string.save_success), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(EditDevBindActivity.this, getString(R.string.save_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Called with the raw reply bytes; posting them to the handler moves the parsing and the
     * toasts onto the handler's thread instead of the caller's.
     */
    public static void editDevBindState(byte[] value){
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_WHAT_EDIT_DEV_BIND;
        msg.obj = value;
        mHandler.sendMessage(msg);
    }

}
