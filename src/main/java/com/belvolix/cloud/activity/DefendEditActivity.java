/*
 * Lets the user create or edit one defend plan for a device. The two time pickers fill "HH:mm"
 * strings, and three bottom dialogs set the repeat code, the weekday bitmask and the alias. The
 * save menu item checks those fields and then sends a plan through HTCloudUtil. The reply arrives
 * later through the static addPlanCallback or modifyPlanCallback, which post the raw bytes to the
 * handler created in onCreate. That handler parses the bytes as an ErrorResult and closes the
 * screen when the error code is 0.
 */
package com.belvolix.cloud.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.belvolix.cloud.R;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.pojo.DefendPlanResult;
import com.belvolix.cloud.pojo.ErrorResult;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

public class DefendEditActivity extends BaseActivity {
    private final static String TAG = DefendEditActivity.class.getSimpleName();

    /**
     * 1 means add and 2 means edit the plan passed in the intent. Any value other than 2 takes the
     * add path in onCreate, but save sends a request only for 1 or 2.
     */
    private int nEditType = 0;      //编辑类型（添加或者编辑）
    /**
     * Copied into every plan sent on save so the server knows which device the plan belongs to.
     */
    private int nDevdbid = 0;       //设备的主索引

    LinearLayout layoutRepeat;       //重复
    LinearLayout layoutAlias;       //名称

    TextView tvRepeat;
    TextView tvAlias;
    AlertDialog mRepeatDialog = null;
    AlertDialog mAliasDialog = null;
    AlertDialog mWeekDialog = null;

    private String mStrAlias;
    /**
     * Holds "HH:mm" once a picker is read or changed. In edit mode it keeps the plan's own string
     * until the user moves the start picker.
     */
    private String mStrStartTime;
    private String mStrEndTime;
    /**
     * Repeat code: 1 none, 2 work days, 3 every day, 4 custom weekdays taken from nWeek, 5
     * holidays. It stays 0 until chosen, and 0 blocks saving.
     */
    private int nRepeat;
    /**
     * Weekday bitmask that matters when nRepeat is 4: 0x01 Monday through 0x20 Saturday, and 0x40
     * Sunday. For example, Monday plus Friday gives 0x01 | 0x10 = 0x11, which is 17.
     */
    private int nWeek;

    /**
     * Plan received for editing. Save reuses only its plan id; every other field is rebuilt from
     * this screen's state.
     */
    private DefendPlanResult.DefendPlan mPlan;

    private static final int MSG_WHAT_ADD_DEFEND_PLAN = 1;
    private static final int MSG_WHAT_MODIFY_DEFEND_PLAN = 2;

    /**
     * Static so the static callbacks can reach it. It points at the handler of the most recently
     * created instance, so onCreate must have run before any callback arrives.
     */
    static MainHandler mHandler;
    MainHandler mMainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_defend);

        // The no-argument Handler binds to the looper of the thread that creates it, here the main
        // thread, so its messages may touch views and show toasts.
        mMainHandler = new MainHandler();
        mHandler = mMainHandler;

        Intent intent = this.getIntent();
        nEditType = intent.getIntExtra("defend_edit_type", 0);
        nDevdbid = this.getIntent().getIntExtra("devdbid", 0);
        Toolbar toolbar = this.findViewById(R.id.tool_bar_create_defend);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setTitle(this.getString(R.string.edit));

        //设置标题栏返回按钮
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DefendEditActivity.this.finish();
            }
        });

        TimePicker pickerStartTime = findViewById(R.id.timePickerStartTime);
        TimePicker pickerEndTime = findViewById(R.id.timePickerEndTime);
        pickerStartTime.setIs24HourView(true);
        pickerEndTime.setIs24HourView(true);

        // The listener fires only when the user changes the picker. That is why the add path below
        // reads the initial value separately.
        pickerStartTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                LogUtil.d(TAG, hourOfDay + ":" + minute);
                // Zero-pads both parts: hour 7 and minute 5 become "07:05". The result is only
                // stored here and is read on save.
                String hour = "";
                if (hourOfDay < 10) {
                    hour = "0" + hourOfDay;
                } else {
                    hour = String.valueOf(hourOfDay);
                }

                String min = "";
                if (minute < 10) {
                    min = "0" + minute;
                } else {
                    min = String.valueOf(minute);
                }

                mStrStartTime = hour + ":" + min;
                LogUtil.d(TAG, "开始时间 = " + mStrStartTime);
            }
        });

        pickerEndTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                LogUtil.d(TAG, "endtime:" + hourOfDay + ":" + minute);
                String hour = "";
                if (hourOfDay < 10) {
                    hour = "0" + hourOfDay;
                } else {
                    hour = String.valueOf(hourOfDay);
                }

                String min = "";
                if (minute < 10) {
                    min = "0" + minute;
                } else {
                    min = String.valueOf(minute);
                }
                mStrEndTime = hour + ":" + min;
                LogUtil.d(TAG, "结束时间 = " + mStrEndTime);
            }
        });

        layoutRepeat = this.findViewById(R.id.layout_item_defend_repeat);  //重复
        tvRepeat = this.findViewById(R.id.tv_item_defend_repeat);    //重复
        layoutAlias = this.findViewById(R.id.layout_item_defend_alias);   //名称
        tvAlias = this.findViewById(R.id.tv_item_defend_alias);    //名称

        // The dialogs are assigned at the end of onCreate. A click can only come after that, so
        // the fields are set by the time these handlers run.
        layoutRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRepeatDialog.show();
            }
        });

        layoutAlias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAliasDialog.show();
            }
        });

        LogUtil.d(TAG, "nEditType:" + nEditType);
        // 编辑或者添加
        if (nEditType == 2) {
            // Without this extra, mPlan stays null and nothing is preloaded.
            mPlan = this.getIntent().getParcelableExtra("defend_plan");
            if (mPlan != null) {
                mStrStartTime = mPlan.getStartTime();
                mStrEndTime = mPlan.getEndTime();

                // Expects hour:minute:second. The minute is the text between the first and the
                // last colon, so "08:30:00" gives hour 8 and minute 30. The string needs at least
                // two colons.
                int startHour = Integer.parseInt(mStrStartTime.substring(0, mStrStartTime.indexOf(':')));
                int startMin = Integer.parseInt(mStrStartTime.substring(mStrStartTime.indexOf(':') + 1, mStrStartTime.lastIndexOf(':')));

                int endHour = Integer.parseInt(mStrEndTime.substring(0, mStrEndTime.indexOf(':')));
                int endMin = Integer.parseInt(mStrEndTime.substring(mStrEndTime.indexOf(':') + 1, mStrEndTime.lastIndexOf(':')));

                // 设置计划的当前开始时间和结束时间
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pickerStartTime.setHour(startHour);
                    pickerStartTime.setMinute(startMin);

                    pickerEndTime.setHour(endHour);
                    pickerEndTime.setMinute(endMin);
                } else {
                    pickerStartTime.setCurrentHour(startHour);
                    pickerStartTime.setCurrentMinute(startMin);

                    pickerEndTime.setCurrentHour(endHour);
                    pickerEndTime.setCurrentMinute(endMin);
                }

                // 设置计划的当前重复属性
                nRepeat = mPlan.getRepeat();
                if (nRepeat == 1) {
                    tvRepeat.setText(this.getString(R.string.no_repeat));    //不重复
                } else if (nRepeat == 2) {
                    tvRepeat.setText(this.getString(R.string.work_day));     //工作日
                } else if (nRepeat == 3) {
                    tvRepeat.setText(this.getString(R.string.every_day));    //每天
                } else if (nRepeat == 4) {
                    // nWeek is loaded only for code 4. The labels are built Sunday first with a
                    // trailing space each, so 0x41 shows Sunday then Monday.
                    nWeek = mPlan.getWeek();
                    String strWeek = "";
                    if ((nWeek & 0x40) > 0) strWeek += "周日 ";
                    if ((nWeek & 0x01) > 0) strWeek += "周一 ";
                    if ((nWeek & 0x02) > 0) strWeek += "周二 ";
                    if ((nWeek & 0x04) > 0) strWeek += "周三 ";
                    if ((nWeek & 0x08) > 0) strWeek += "周四 ";
                    if ((nWeek & 0x10) > 0) strWeek += "周五 ";
                    if ((nWeek & 0x20) > 0) strWeek += "周六 ";

                    tvRepeat.setText(strWeek);    //自定义
                } else if (nRepeat == 5) {
                    tvRepeat.setText(this.getString(R.string.holiday));      //节假日
                }

                // 设置当前布防名称
                mStrAlias = mPlan.getAlias();
                tvAlias.setText(mStrAlias);
            }
        } else {
            // Reads the pickers' starting values so a new plan can be saved without the user ever
            // moving a picker.
            int h = 0;
            int m = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                h = pickerStartTime.getHour();
                m = pickerStartTime.getMinute();
                String hour = "";
                if (h < 10) {
                    hour = "0" + h;
                } else {
                    hour = String.valueOf(h);
                }

                String min = "";
                if (m < 10) {
                    min = "0" + m;
                } else {
                    min = String.valueOf(m);
                }

                mStrStartTime = hour + ":" + min;
            } else {
                // 低版本用 getCurrentHour/getCurrentMinute 读取时间选择器
                h = pickerStartTime.getCurrentHour();
                m = pickerStartTime.getCurrentMinute();
                String hour = "";
                if (h < 10) {
                    hour = "0" + h;
                } else {
                    hour = String.valueOf(h);
                }

                String min = "";
                if (m < 10) {
                    min = "0" + m;
                } else {
                    min = String.valueOf(m);
                }

                mStrStartTime = hour + ":" + min;
            }

            // Same formatting as the start time, applied to the end picker.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 更新结束时间
                h = pickerEndTime.getHour();
                m = pickerEndTime.getMinute();
                String hour = "";
                if (h < 10) {
                    hour = "0" + h;
                } else {
                    hour = String.valueOf(h);
                }
                String min = "";
                if (m < 10) {
                    min = "0" + m;
                } else {
                    min = String.valueOf(m);
                }

                mStrEndTime = hour + ":" + min;
            } else {
                h = pickerEndTime.getCurrentHour();
                m = pickerEndTime.getCurrentMinute();
                String hour = "";
                if (h < 10) {
                    hour = "0" + h;
                } else {
                    hour = String.valueOf(h);
                }
                String min = "";
                if (m < 10) {
                    min = "0" + m;
                } else {
                    min = String.valueOf(m);
                }

                mStrEndTime = hour + ":" + min;
            }
        }

        // Must run after the loading above, because each dialog presets its radio buttons,
        // checkboxes or text from nRepeat, nWeek, mStrAlias and nEditType.
        initDefendRepeatDialog();
        initDefendAliasDialog();
        initWeekDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Checks run in order: times, repeat code, at least one custom weekday when the code is 4,
        // and then the alias. Returning true consumes the click without sending anything.
        if (item.getItemId() == R.id.save) {
            if (TextUtils.isEmpty(mStrStartTime) || TextUtils.isEmpty(mStrEndTime)) {
                Toast.makeText(this, "请选择开始时间和结束时间", Toast.LENGTH_SHORT).show();
                return true;
            }

            if (nRepeat == 0) {
                Toast.makeText(this, "请选择重复类型", Toast.LENGTH_SHORT).show();
                return true;
            }

            if (nRepeat == 4 && nWeek == 0) {
                Toast.makeText(this, "自定义中未选择", Toast.LENGTH_SHORT).show();
                return true;
            }

            if (TextUtils.isEmpty(mStrAlias)) {
                Toast.makeText(this, this.getString(R.string.please_input_name), Toast.LENGTH_SHORT).show();
                return true;
            }

            // The screen stays open after sending. Only a successful reply in MainHandler finishes
            // it.
            DefendPlanResult.DefendPlan plan = new DefendPlanResult.DefendPlan();
            plan.setDevdbid(nDevdbid);
            plan.setRepeat(nRepeat);
            // nWeek is sent whatever the repeat code is, including leftover bits when the code is
            // not 4.
            plan.setWeek(nWeek);

            plan.setStartTime(mStrStartTime);
            plan.setEndTime(mStrEndTime);
            plan.setStatus(1);

            if (nEditType == 1) {
                // The alias travels as a separate byte array, encoded with the platform default
                // charset by String.getBytes().
                HTCloudUtil.addDefendPlans(plan, mStrAlias.getBytes());
            } else if (nEditType == 2) {
                // Editing keeps the original plan id so the server updates that plan instead of
                // creating a new one.
                plan.setPlanID(mPlan.getPlanID());
                HTCloudUtil.modifyDefendPlan(plan, mStrAlias.getBytes());
            }
        }

        return super.onOptionsItemSelected(item) ;
    }

    /**
     * 设置布防选择窗口（重复）
     */
    private void initDefendRepeatDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View view = View.inflate(this, R.layout.layout_defend_repeat_dialog, null);
        RadioButton radioButtonCustom = view.findViewById(R.id.radio_defend_repeat_custom);
        RadioButton radioButtonNo = view.findViewById(R.id.radio_defend_repeat_no);
        RadioButton radioButtonWorkDay = view.findViewById(R.id.radio_defend_repeat_workday);
        RadioButton radioButtonEveryDay = view.findViewById(R.id.radio_defend_repeat_everyday);
        RadioButton radioButtonHoliday = view.findViewById(R.id.radio_defend_repeat_holiday);

        // Choosing custom sets code 4 at once and opens the weekday dialog. The label changes only
        // when the user confirms weekdays there. If that dialog is cancelled with no bits set,
        // save stops at the weekday check.
        radioButtonCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nRepeat = 4;
                mWeekDialog.show();
            }
        });

        // Presets the radio from the code loaded in onCreate. This runs before the group listener
        // is attached, so it does not change nRepeat or the label.
        if (nRepeat == 1)  //不重复
            radioButtonNo.setChecked(true);
        else if (nRepeat == 2) //工作日
            radioButtonWorkDay.setChecked(true);
        else if (nRepeat == 3) //每天
            radioButtonEveryDay.setChecked(true);
        else if (nRepeat == 4) //自定义
            radioButtonCustom.setChecked(true);
        else if (nRepeat == 5) //节假日
            radioButtonHoliday.setChecked(true);


        RadioGroup radioGroupDefend = view.findViewById(R.id.radio_group_defend_repeat);
        radioGroupDefend.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The custom button has no case here. It falls to default, while its own click
                // listener above handles the code and the weekday dialog.
                switch(group.getCheckedRadioButtonId()) {
                    case R.id.radio_defend_repeat_no:
                        nRepeat = 1;  //不重复
                        tvRepeat.setText(DefendEditActivity.this.getString(R.string.no_repeat));
                        break;
                    case R.id.radio_defend_repeat_workday:
                        nRepeat = 2;  //工作日
                        tvRepeat.setText(DefendEditActivity.this.getString(R.string.work_day));
                        break;
                    case R.id.radio_defend_repeat_everyday:
                        nRepeat = 3;     //每天
                        tvRepeat.setText(DefendEditActivity.this.getString(R.string.every_day));
                        break;
                    case R.id.radio_defend_repeat_holiday:
                        nRepeat = 5;     //节假日
                        tvRepeat.setText(DefendEditActivity.this.getString(R.string.holiday));
                        break;
                    default:
                        break;
                }

                // Any change of choice closes the dialog, so Sure and Cancel only dismiss without
                // doing anything else.
                mRepeatDialog.dismiss();
            }
        });

        Button btnSure = view.findViewById(R.id.button_defend_repeat_sure);
        Button btnCancel = view.findViewById(R.id.button_defend_repeat_cancel);
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRepeatDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRepeatDialog.dismiss();
            }
        });

        builder.setView(view);
        mRepeatDialog = builder.create();

        Window window = mRepeatDialog.getWindow();
        // Shows the dialog at the bottom of the screen with the bottom-sheet animation style; the
        // other two dialogs do the same.
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.BottomDialog_Animation);   //添加动画
    }


    /**
     * 设置布防名称弹出窗口
     */

    private void initDefendAliasDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View view = View.inflate(this, R.layout.layout_defend_alias_dialog, null);
        TextInputLayout inputLayoutAlias = view.findViewById(R.id.input_layout_defends_alias);

        // Requests focus and the soft keyboard for the alias field while the dialog is still being
        // built.
        inputLayoutAlias.setFocusable(true);
        inputLayoutAlias.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputLayoutAlias, 0);

        // Only edit mode has an alias to preload. In add mode mStrAlias is null, so the cursor
        // position below falls back to 0.
        if (nEditType == 2) {
            inputLayoutAlias.getEditText().setText(mStrAlias);
        }

        // Places the cursor after the preloaded text, for example at position 4 for a
        // four-character alias.
        int selection = mStrAlias == null ? 0 : mStrAlias.length();
        inputLayoutAlias.getEditText().setSelection(selection);

        Button btnAliasSure = view.findViewById(R.id.button_defend_alias_sure);
        Button btnAliasCancel = view.findViewById(R.id.button_defend_alias_cancel);

        btnAliasSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is stored before the empty check. An empty entry therefore clears
                // mStrAlias and keeps the dialog open, and save will then ask for a name.
                mStrAlias = inputLayoutAlias.getEditText().getText().toString();
                if (TextUtils.isEmpty(mStrAlias)) {
                    Toast.makeText(DefendEditActivity.this, DefendEditActivity.this.getString(R.string.please_input_name), Toast.LENGTH_SHORT).show();
                    return;
                }

                mAliasDialog.dismiss();
                tvAlias.setText(mStrAlias);
            }
        });

        btnAliasCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAliasDialog.dismiss();
            }
        });

        mAliasDialog = builder.create();
        // Here the view is set on the created dialog rather than on the builder; the weekday
        // dialog does the same.
        mAliasDialog.setView(view);
        Window window = mAliasDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.BottomDialog_Animation);   //添加动画
    }

    /**
     * 初始化重复中的自定义
     */
    private void initWeekDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View view = View.inflate(this, R.layout.layout_defend_custom, null);

        final CheckBox checkBoxWeek0 = view.findViewById(R.id.checkbox_defend_custom_0);
        final CheckBox checkBoxWeek1 = view.findViewById(R.id.checkbox_defend_custom_1);
        final CheckBox checkBoxWeek2 = view.findViewById(R.id.checkbox_defend_custom_2);
        final CheckBox checkBoxWeek3 = view.findViewById(R.id.checkbox_defend_custom_3);
        final CheckBox checkBoxWeek4 = view.findViewById(R.id.checkbox_defend_custom_4);
        final CheckBox checkBoxWeek5 = view.findViewById(R.id.checkbox_defend_custom_5);
        final CheckBox checkBoxWeek6 = view.findViewById(R.id.checkbox_defend_custom_6);

        // Checkboxes 0 to 6 run Sunday to Saturday, matching bit 0x40 and then 0x01 through 0x20.
        // They are preset only in edit mode, when nWeek holds the plan's mask.
        if (nEditType == 2) {
            if ((nWeek & 0x40) > 0) {
                checkBoxWeek0.setChecked(true);
            }

            if ((nWeek & 0x01) > 0) {
                checkBoxWeek1.setChecked(true);
            }

            if ((nWeek & 0x02) > 0) {
                checkBoxWeek2.setChecked(true);
            }
            if ((nWeek & 0x04) > 0) {
                checkBoxWeek3.setChecked(true);
            }
            if ((nWeek & 0x08) > 0) {
                checkBoxWeek4.setChecked(true);
            }
            if ((nWeek & 0x10) > 0) {
                checkBoxWeek5.setChecked(true);
            }
            if ((nWeek & 0x20) > 0) {
                checkBoxWeek6.setChecked(true);
            }
        }

        final Button btnSure = view.findViewById(R.id.button_defend_custom_sure);
        final Button btnCancel = view.findViewById(R.id.button_defend_custom_cancel);

        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds the mask from scratch on each confirm. Checking Sunday and Monday gives
                // 0x40 | 0x01 = 0x41, with the label text Sunday then Monday.
                nWeek = 0;
                String strWeek = "";
                if (checkBoxWeek0.isChecked()) {
                    nWeek |= 0x40;
                    strWeek += "周日 ";
                }

                if (checkBoxWeek1.isChecked()) {
                    nWeek |= 0x01;
                    strWeek += "周一 ";
                }

                if (checkBoxWeek2.isChecked()) {
                    nWeek |= 0x02;
                    strWeek += "周二 ";
                }

                if (checkBoxWeek3.isChecked()) {
                    nWeek |= 0x04;
                    strWeek += "周三 ";
                }

                if (checkBoxWeek4.isChecked()) {
                    nWeek |= 0x08;
                    strWeek += "周四 ";
                }

                if (checkBoxWeek5.isChecked()) {
                    nWeek |= 0x10;
                    strWeek += "周五 ";
                }

                if (checkBoxWeek6.isChecked()) {
                    nWeek |= 0x20;
                    strWeek += "周六 ";
                }

                // With nothing checked, nWeek becomes 0 and the label is empty. Save then refuses
                // a custom repeat.
                tvRepeat.setText(strWeek);
                mWeekDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves nWeek and the label as they were before the dialog opened.
                mWeekDialog.dismiss();
            }
        });

        mWeekDialog = builder.create();
        mWeekDialog.setView(view);
        Window window = mWeekDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.BottomDialog_Animation);   //添加动画
    }


    /**
     * 添加布防计划
     */
    public static void addPlanCallback(byte[] bytes) {
        // Called with the server's reply bytes. It hands them to the main-thread handler, tagged
        // so the handler shows the add messages.
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_WHAT_ADD_DEFEND_PLAN;
        msg.obj = bytes;
        mHandler.sendMessage(msg);
    }


    /**
     * 修改布防计划
     */
    public static void modifyPlanCallback(byte[] bytes) {
        // Same path as the add callback, tagged as a modify reply so the handler shows the modify
        // messages.
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_WHAT_MODIFY_DEFEND_PLAN;
        msg.obj = bytes;
        mHandler.sendMessage(msg);
    }


    /**
     * Runs on the main looper and turns each reply into a toast. On success it also closes the
     * screen.
     */
    private class MainHandler extends Handler {
        public MainHandler() {
        }

        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // Overriding dispatchMessage means every message comes here directly, whatever its
            // tag. The bytes are decoded with the platform default charset and parsed as JSON into
            // an ErrorResult.
            String strResultMsg = new String((byte[]) msg.obj);
            Gson gson = new Gson();
            ErrorResult result = gson.fromJson(strResultMsg, ErrorResult.class);

            if (MSG_WHAT_ADD_DEFEND_PLAN == msg.what) {
                int errorCode = result.getError_code();
                // Error code 0 means success. The screen closes, so the user returns to the
                // previous screen only after the server accepts the plan.
                if (errorCode == 0) {
                    Toast.makeText(DefendEditActivity.this, DefendEditActivity.this.getString(R.string.add_success), Toast.LENGTH_SHORT).show();
                    DefendEditActivity.this.finish();
                } else {
                    Toast.makeText(DefendEditActivity.this, DefendEditActivity.this.getString(R.string.add_fail), Toast.LENGTH_SHORT).show();
                }
            } else if (MSG_WHAT_MODIFY_DEFEND_PLAN == msg.what) {
                // A failure only shows a toast and leaves the screen open, so the user can change
                // the fields and save again.
                int errorCode = result.getError_code();
                if (errorCode == 0) {
                    Toast.makeText(DefendEditActivity.this, DefendEditActivity.this.getString(R.string.modify_success), Toast.LENGTH_SHORT).show();
                    DefendEditActivity.this.finish();
                } else {
                    Toast.makeText(DefendEditActivity.this, DefendEditActivity.this.getString(R.string.modify_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
