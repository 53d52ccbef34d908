/*
 * Shows and edits the emergency contact of the device passed as "device_data". onCreate stores a
 * ContactHandler in the static mHandler and asks HTCloudUtil for the contact. The static callbacks
 * wrap each reply's bytes in a message, and the handler then fills the fields or reports the save
 * result on the thread that created it. Saving adds a contact when the device has no contact id
 * and modifies the existing one otherwise. After an add it broadcasts
 * HomeFragment.DEVICE_LIST_CHANGE so the device list, and with it the new id, is reloaded. Devices
 * with powertype 1 get disabled fields and a refused save.
 */
package com.belvolix.cloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.belvolix.cloud.R;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.fragment.HomeFragment;
import com.belvolix.cloud.pojo.DevBind;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.belvolix.cloud.utils.SPUtils;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class EmergencyContactActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = EmergencyContactActivity.class.getSimpleName();
    /**
     * Message codes set by the three static callbacks; each one selects a branch of
     * ContactHandler.dispatchMessage.
     */
    private static final int MSG_WHAT_GET_CONTACT = 1;
    private static final int MSG_WHAT_ADD_CONTACT = 2;
    private static final int MSG_WHAT_MOD_CONTACT = 3;

    /**
     * Static so the static callbacks can reach the screen. Each onCreate overwrites it with its
     * own handler, and a callback that arrives before any onCreate is dropped.
     */
    private static ContactHandler mHandler;
    /**
     * Device from the launching intent. When the extra is missing it stays null: no contact is
     * fetched, and save stops after the empty-field checks.
     */
    private DevBind.Device mDevice;
    private SPUtils spUtils;

    private ContactHandler contactHandler;

    private TextInputLayout inputLayoutName;
    private TextInputLayout inputLayoutPhone;

    private Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_contact);
        Intent intent = getIntent();
        if (intent != null) {
            mDevice = intent.getParcelableExtra("device_data");
        }
        // The access token is read from these preferences at each request rather than being cached
        // in a field.
        spUtils = new SPUtils(this, "config");
        Toolbar toolbar = findViewById(R.id.tool_bar_emergency_contact);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("紧急联系人");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        inputLayoutName = findViewById(R.id.text_input_contact_name);
        inputLayoutPhone = findViewById(R.id.text_input_contact_phone);
        btnSave = findViewById(R.id.btn_save_contact);
        // The no-argument Handler binds to the looper of the calling thread, here the main thread,
        // so replies can update the views.
        contactHandler = new ContactHandler();
        mHandler = contactHandler;
        if (mDevice != null) {
            if (mDevice.getPowertype() == 1) {
                inputLayoutName.setEnabled(false);
                inputLayoutPhone.setEnabled(false);
            }
            // 获取联系人
            HTCloudUtil.getContact(spUtils.getString("access_token"), mDevice.getEmergencycontact());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_save_contact:
                String contactName = inputLayoutName.getEditText().getText().toString().trim();
                String contactPhone = inputLayoutPhone.getEditText().getText().toString().trim();
                if (contactName.length() == 0) {
                    Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (contactPhone.length() == 0) {
                    Toast.makeText(this, "联系号码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mDevice != null) {
                    if (mDevice.getPowertype() == 1) {
                        Toast.makeText(this, "子权限无法修改", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The home list, reloaded after an add, holds the new contact's id, so a
                    // second save on this screen changes that contact instead of adding another.
                    for (DevBind.Device device : HomeFragment.thiz.deviceList) {
                        // If several list entries share the devdbid, the last one wins; if none
                        // matches, the device from the intent is kept.
                        if (device.getDevdbid() == mDevice.getDevdbid()) {
                            mDevice = device;
                        }
                    }
                    // A contact id of 0 means none is set yet, so the first save adds a contact
                    // and later saves modify it by id.
                    if (mDevice.getEmergencycontact() == 0) {
                        // 添加联系人
                        HTCloudUtil.addContact(spUtils.getString("access_token"), contactName, contactPhone);
                        return;
                    } else {
                        // 修改联系人
                        HTCloudUtil.modContact(spUtils.getString("access_token"),
                                mDevice.getEmergencycontact(), contactName, contactPhone);
                    }
                }
                break;
        }
    }

    /**
     * Each callback only tags the raw reply bytes with a message code and queues them, so it can
     * be called from any thread.
     */
    public static void contactCallback(byte[] bytes) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.obj = bytes;
            message.what = MSG_WHAT_GET_CONTACT;
            mHandler.sendMessage(message);
        }
    }

    public static void addContactCallback(byte[] bytes) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.obj = bytes;
            message.what = MSG_WHAT_ADD_CONTACT;
            mHandler.sendMessage(message);
        }
    }

    public static void modContactCallback(byte[] bytes) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.obj = bytes;
            message.what = MSG_WHAT_MOD_CONTACT;
            mHandler.sendMessage(message);
        }
    }

    private class ContactHandler extends Handler {
        public ContactHandler() {
            super();
        }

        public ContactHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public void dispatchMessage(@NonNull Message msg) {
            // Decodes the bytes with the platform default charset before the switch, so every
            // message this handler gets must carry a byte array in obj.
            String json = new String((byte[]) msg.obj);
            LogUtil.i(TAG, "联系人：" + json);
            switch (msg.what) {
                case MSG_WHAT_GET_CONTACT:
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // Each field is filled only when its key is present, so a reply that lacks
                        // one leaves that field as it was.
                        if (jsonObject.has("nickname")) {
                            String nickname = jsonObject.getString("nickname"); // 联系人
                            inputLayoutName.getEditText().setText(nickname);
                        }
                        if (jsonObject.has("phonenum")) {
                            String phonenum = jsonObject.getString("phonenum"); // 联系电话
                            inputLayoutPhone.getEditText().setText(phonenum);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_WHAT_ADD_CONTACT:
                case MSG_WHAT_MOD_CONTACT:
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // A reply without error_code shows no toast. A code of 0 shows the success
                        // toast, and any other value shows the failure toast.
                        if (jsonObject.has("error_code")) {
                            int errorCode = jsonObject.getInt("error_code");
                            if (errorCode == 0) {
                                Toast.makeText(EmergencyContactActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                                // The device's new emergencycontact comes with the reloaded list.
                                if (msg.what == MSG_WHAT_ADD_CONTACT) {
                                    Intent intent = new Intent(HomeFragment.DEVICE_LIST_CHANGE);
                                    // setPackage limits the broadcast to receivers in this app.
                                    intent.setPackage(getPackageName());
                                    sendBroadcast(intent);
                                }
                            } else {
                                Toast.makeText(EmergencyContactActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
