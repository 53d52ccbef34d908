/*
 * Edits the recording parameters of a linkage event and stores them on the EventLink as a JSON
 * action-parameter string. onCreate reads the EventLink and the caller's simple class name from
 * the intent, binds the views, then calls initView. initView fills the channel spinner from the
 * device list held by HomeFragment.thiz and wires listeners that copy each selection into the int
 * fields. It then either restores those fields from the existing JSON or applies defaults,
 * depending on the caller. The save menu item turns the fields back into JSON and either forwards
 * to LinkageActivity or returns the string as a result.
 */
package com.belvolix.cloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import com.belvolix.cloud.R;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.common.Constants;
import com.belvolix.cloud.fragment.HomeFragment;
import com.belvolix.cloud.pojo.Channel;
import com.belvolix.cloud.pojo.DevBind;
import com.belvolix.cloud.pojo.EventLink;
import com.belvolix.cloud.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for setting camera record parameters
 */
public class LinkRecordParamActivity extends BaseActivity {
    private static final String TAG = LinkRecordParamActivity.class.getSimpleName();
    /**
     * Camera id of the chosen channel; stays 0 when the device has no video channels, and a
     * restored 0 skips spinner positioning.
     */
    private int nChannel = 0;                           // 通道编号
    /**
     * Set by the stream radio listener: 1 main, 2 sub stream 1, 3 sub stream 2.
     */
    private int nStream;                          // 流类型
    /**
     * Set by the protocol radio listener: 0 private, 1 standard.
     */
    private int nProtocol;                           // 协议类型
    private int nRecordDuration;          // 录像时间
    /**
     * Set by the record type radio listener to 1, 2 or 3.
     */
    private int nRecordType;                       // 录像类型
    /**
     * Days, kept within the picker's 7 to 30 range unless restored from JSON; a restored 45 is
     * saved as 45 while the picker shows its clamped value.
     */
    private int nRecordLife;                         // 录像生命周期
    /**
     * Taken from the event link's linkdevdbid in initView only when the device list is available;
     * otherwise it is saved as 0.
     */
    private int nDevdbid;

    /**
     * Replaced by the matching device's vchannel list; spinner positions index into it.
     */
    List<Channel> channelList = new ArrayList<>();
    /**
     * Backing list of the spinner adapter, parallel to channelList, or holding just the device
     * name when there are no channels.
     */
    List<String> channelNames = new ArrayList<>();

    AppCompatSpinner mSpinnerChannel;
    RadioGroup mRadioGroupStream; // Stream type radio button group
    RadioButton mRadioMainStream; // Main stream radio button
    RadioButton mRadioSubStream1; // Sub stream 1 radio button
    RadioButton mRadioSubStream2;

    RadioGroup mRadioGroupProtocol; // protocol radio button group
    RadioButton mRadioPrivateProtocol; // Private protocol radio button
    RadioButton mRadioStandardProtocol;

    RadioGroup mRadioGroupRecordType; // recording type radio button group
    RadioButton mRadioButtonType1;
    RadioButton mRadioButtonType2;
    RadioButton mRadioButtonType3;

    AppCompatEditText mEditTextRecordDuration; // recording time EditText
    NumberPicker mNumberPickerRecordLife; // recording life cycle selector

    /**
     * Keys of the action-parameter JSON, written on save and read back in initView; prerecord is
     * written but never read back.
     */
    private static final String JSON_KEY_CHANNEL = "channel";
    private static final String JSON_KEY_STREAM = "streamtype";
    private static final String JSON_KEY_PROTOCOL = "protocoltype";
    private static final String JSON_KEY_RECORD_TIME = "recordtime";
    private static final String JSON_KEY_PRERECORD = "prerecord";
    private static final String JSON_KEY_RECORD_TYPE = "recordtype";
    private static final String JSON_KEY_LIFE_DAYS = "lifedays";
    private static final String JSON_KEY_DEVDBID = "devdbid";
    /**
     * Parsed from the event link's existing action parameter; null when there is none or it fails
     * to parse, which makes the restore step do nothing.
     */
    JSONObject jsonObject;

    private EventLink mEventLink; // Linkage Event
    /**
     * Compared with simple class names to choose both the initial state and the save path.
     */
    private String mActivitySrc; // The Activity from before

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_record_param);
        Intent intent = getIntent();
        if (null != intent) {
            // The same "eventlink" and "activity" keys are sent when this screen forwards to
            // LinkageActivity.
            mEventLink = intent.getParcelableExtra("eventlink");
            mActivitySrc = intent.getStringExtra("activity");
        }
        Toolbar toolbar = findViewById(R.id.tool_bar_link_record_param);
        setSupportActionBar(toolbar);
        String title = "";
        if (null != mEventLink) {
            title = mEventLink.getDevname();
        }
        getSupportActionBar().setTitle(title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mSpinnerChannel = findViewById(R.id.spinner_channel_record_param);
        mRadioGroupStream = findViewById(R.id.radio_group_stream_record_param);
        mRadioMainStream = findViewById(R.id.radio_main_stream_record_param);
        mRadioSubStream1 = findViewById(R.id.radio_sub_stream1_record_param);
        mRadioSubStream2 = findViewById(R.id.radio_sub_stream2__record_param);
        mRadioGroupProtocol = findViewById(R.id.radio_group_protocol_record_param);
        mRadioPrivateProtocol = findViewById(R.id.radio_private_record_param);
        mRadioStandardProtocol = findViewById(R.id.radio_standard_record_param);
        mEditTextRecordDuration = findViewById(R.id.edit_record_duration_record_param);
        mRadioGroupRecordType = findViewById(R.id.radio_group_record_type);
        mRadioButtonType1 = findViewById(R.id.radio_record_type_1);
        mRadioButtonType2 = findViewById(R.id.radio_record_type_2);
        mRadioButtonType3 = findViewById(R.id.radio_record_type_3);
        mNumberPickerRecordLife = findViewById(R.id.number_picker_record_life_record_param);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // value changes only by scrolling.
        mNumberPickerRecordLife.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Must run after every view is bound, since it sets listeners and checks buttons on them.
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            // Expects the duration field to hold a decimal integer. The JSON payload repeats
            // whatever number is entered; anything else is refused with a toast and nothing is
            // saved.
            try {
                nRecordDuration = Integer.parseInt(mEditTextRecordDuration.getEditableText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(this, "请输入数字", Toast.LENGTH_SHORT).show();
                return true;
            }
            // Declared locally, so it hides the restored field; the payload is built only from the
            // current field values, with prerecord fixed at 0.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(JSON_KEY_DEVDBID, nDevdbid);
                jsonObject.put(JSON_KEY_CHANNEL, nChannel);
                jsonObject.put(JSON_KEY_STREAM, nStream);
                jsonObject.put(JSON_KEY_PROTOCOL, nProtocol);
                jsonObject.put(JSON_KEY_RECORD_TIME, nRecordDuration);
                jsonObject.put(JSON_KEY_PRERECORD, 0);
                jsonObject.put(JSON_KEY_RECORD_TYPE, nRecordType);
                jsonObject.put(JSON_KEY_LIFE_DAYS, nRecordLife);
                String strActionParam = jsonObject.toString();
                LogUtil.d(TAG, "录像参数:" + strActionParam);
                if (mEventLink != null) {
                    LogUtil.d(TAG, "getLinkaction:" + mEventLink.getLinkaction());
                    mEventLink.setActionparam(strActionParam);
                    // Coming from LinkCapacityActionActivity, the updated link is passed forward
                    // to LinkageActivity and this screen stays open. Coming from LinkageActivity,
                    // only the JSON string is returned through the result code and the screen
                    // closes.
                    if (mActivitySrc.equals(LinkCapacityActionActivity.class.getSimpleName())) {
                        Intent intent = new Intent(this, LinkageActivity.class);
                        intent.putExtra("eventlink", mEventLink);
                        intent.putExtra("activity", LinkRecordParamActivity.class.getSimpleName());
                        startActivity(intent);
                    } else if (mActivitySrc.equals(LinkageActivity.class.getSimpleName())) {
                        Intent intent = new Intent();
                        intent.putExtra("actionparam", strActionParam);
                        setResult(Constants.RESULT_CODE_LINKAGE_TO_RECORD_PARAM, intent);
                        finish();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A valid save also ends here; only a non-numeric duration returns early.
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        // Without the event link or the device list, the spinner gets no adapter and nDevdbid
        // stays 0.
        if (null != mEventLink && null != HomeFragment.thiz && HomeFragment.thiz.deviceList != null) {
            nDevdbid = mEventLink.getLinkdevdbid();
            int size = HomeFragment.thiz.deviceList.size();
            for (int i = 0; i < size; i++) {
                DevBind.Device device = HomeFragment.thiz.deviceList.get(i);
                // The first device with a matching devdbid supplies the channels; if none matches,
                // channelList stays empty.
                if (device.getDevdbid() == nDevdbid) {
                    channelList = device.getVchannel();
                    break;
                }
            }
            int nVChannelSize = channelList.size();
            // With no channels, the device name is the only spinner entry so the spinner is not
            // blank.
            if (nVChannelSize == 0) {
                channelNames.add(mEventLink.getDevname());
            }
            for (int i = 0; i < nVChannelSize; i++) {
                channelNames.add(channelList.get(i).getCameraname());
            }
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, channelNames);
            mSpinnerChannel.setAdapter(spinnerAdapter);
        }
        mSpinnerChannel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The size check covers the device-name-only entry, where position 0 has no
                // matching channel and nChannel keeps its value.
                if (channelList.size() > 0) {
                    Channel channel = channelList.get(position);
                    nChannel = channel.getCameraid();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mRadioGroupStream.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // When a group is cleared, the checked id is -1 and falls to default, leaving the
                // previous value in place.
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.radio_main_stream_record_param:
                        nStream = 1;
                        break;
                    case R.id.radio_sub_stream1_record_param:
                        nStream = 2;
                        break;
                    case R.id.radio_sub_stream2__record_param:
                        nStream = 3;
                        break;
                    default:
                        break;
                }
            }
        });

        mRadioGroupProtocol.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.radio_private_record_param:
                        nProtocol = 0;
                        break;
                    case R.id.radio_standard_record_param:
                        nProtocol = 1;
                        break;
                    default:
                        break;
                }
            }
        });

        mRadioGroupRecordType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.radio_record_type_1:
                        nRecordType = 1;
                        break;
                    case R.id.radio_record_type_2:
                        nRecordType = 2;
                        break;
                    case R.id.radio_record_type_3:
                        nRecordType = 3;
                        break;
                    default:
                        break;
                }
            }
        });
        // The range must be set before the setValue calls below, since NumberPicker clamps values
        // to its current range.
        mNumberPickerRecordLife.setMinValue(7);
        mNumberPickerRecordLife.setMaxValue(30);
        // setValue does not notify this listener, so programmatic values must be copied into
        // nRecordLife by hand.
        mNumberPickerRecordLife.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                nRecordLife = newVal;
            }
        });
        if (mEventLink != null) {
            String strActionParam = mEventLink.getActionparam();
            if (null != strActionParam) {
                try {
                    jsonObject = new JSONObject(strActionParam);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Only an edit started from LinkageActivity restores previous values; a new link gets
        // defaults instead.
        if (mActivitySrc.equals(LinkageActivity.class.getSimpleName())) {
            if (null != jsonObject) {
                try {
                    // getInt throws when a key is missing or not a number; fields read before that
                    // keep their new values, and no views are updated.
                    nChannel = jsonObject.getInt(JSON_KEY_CHANNEL);
                    nStream = jsonObject.getInt(JSON_KEY_STREAM);
                    nProtocol = jsonObject.getInt(JSON_KEY_PROTOCOL);
                    nRecordDuration = jsonObject.getInt(JSON_KEY_RECORD_TIME);
                    nRecordType = jsonObject.getInt(JSON_KEY_RECORD_TYPE);
                    nRecordLife = jsonObject.getInt(JSON_KEY_LIFE_DAYS);
                    int i;
                    // When the camera id is not in the list, the spinner keeps its first entry.
                    if (nChannel != 0 && channelList.size() > 0) {
                        for (i = 0; i < channelList.size(); i++) {
                            if (nChannel == channelList.get(i).getCameraid()) {
                                mSpinnerChannel.setSelection(i, true);
                                break;
                            }
                        }
                    }

                    // Checking a button fires the group listener, which writes the same value back
                    // into the field.
                    if (nStream == 1) {
                        mRadioMainStream.setChecked(true);
                    } else if (nStream == 2) {
                        mRadioSubStream1.setChecked(true);
                    } else if (nStream == 3) {
                        mRadioSubStream2.setChecked(true);
                    }
                    if (nProtocol == 0) {
                        mRadioPrivateProtocol.setChecked(true);
                    } else if (nProtocol == 1) {
                        mRadioStandardProtocol.setChecked(true);
                    }
                    if (nRecordType == 1) {
                        mRadioButtonType1.setChecked(true);
                    } else if (nRecordType == 2) {
                        mRadioButtonType2.setChecked(true);
                    } else if (nRecordType == 3) {
                        mRadioButtonType3.setChecked(true);
                    }
                    // The duration is shown as text and parsed again on save.
                    mEditTextRecordDuration.setText(String.valueOf(nRecordDuration));
                    mNumberPickerRecordLife.setValue(nRecordLife);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (mActivitySrc.equals(LinkCapacityActionActivity.class.getSimpleName())) {
            // Defaults for a new link are main stream, private protocol, type 3, duration 1 and 7
            // days; the checked buttons set nStream 1, nProtocol 0 and nRecordType 3 through their
            // listeners.
            mRadioMainStream.setChecked(true);
            mRadioPrivateProtocol.setChecked(true);
            mRadioButtonType3.setChecked(true);
            mEditTextRecordDuration.setText("1");
            mNumberPickerRecordLife.setValue(7);
            // Needed because setValue does not reach the picker listener, so the field would
            // otherwise stay 0.
            nRecordLife = 7;
        }
    }

}
