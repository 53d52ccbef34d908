/*
 * Runs a screen where the user marks calendar days with one of two day types, attaches remarks,
 * and saves the changes through HTCloudUtil. Saved days and festivals are requested in onCreate,
 * and the answers come back through the static callback methods. Those methods post messages to
 * the static mHandler, whose dispatchMessage fills mDefendDayList and mFestivalList and redraws
 * the calendar. Calendar selections and remark-dialog edits are not sent at once: they collect in
 * three pending lists (add, modify, delete). The Save menu item sends these lists, clears them and
 * reloads the saved days. The callbacks do nothing until onCreate has set mHandler.
 */
package com.belvolix.cloud.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.belvolix.cloud.R;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.pojo.CustomDefendDaysResult;
import com.belvolix.cloud.pojo.ErrorResult;
import com.belvolix.cloud.pojo.Festival;
import com.belvolix.cloud.utils.Calendar.CalendarView;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomDefendDateActivity extends BaseActivity {

    private static final String TAG = CustomDefendDateActivity.class.getSimpleName();
    private CalendarView mCalendarView;
    private TextView mTxtDateTitle;
    private TextView mTxtClickDay;
    private RadioGroup mRadioGroup;
    private TextView mTxtRemark;
    private DatePicker mPickerStart,mPickerEnd;
    private RadioButton mRadioOvertime, mRadioTakeoff;
    /**
     * Days already stored on the server, as parsed from the last saved-days response. Each load
     * replaces the whole list, and pending entries for saved days are these same objects.
     */
    private List<CustomDefendDaysResult.CustomDefendDay> mDefendDayList = new ArrayList<>();
    /**
     * Pending changes that Save sends. New days go to the add list. Saved days whose type or
     * remark changed go to the modify list, and saved days the user cleared go to the delete list.
     */
    private List<CustomDefendDaysResult.CustomDefendDay> mAddDefendDayList = new ArrayList<>();
    private List<CustomDefendDaysResult.CustomDefendDay> mModifyDefendDayList = new ArrayList<>();
    private List<CustomDefendDaysResult.CustomDefendDay> mDeleteDefendDayList = new ArrayList<>();
    /**
     * Festivals from each festival response are appended here, and the whole list is handed to the
     * calendar.
     */
    private List<Festival> mFestivalList = new ArrayList<>();
    private Dialog mDialog;
    private TextInputLayout mInputLayoutRemark;
    /**
     * Day type (1 or 2) that the remark dialog gives to a day that is not yet saved. It follows
     * the radio group and the type of a saved day that was just deselected.
     */
    private int nDayType;
    CustomDefendDayHandler mDefendDayHandler;
    /**
     * Static so that the static callbacks can reach the current screen's handler. It is null until
     * onCreate runs, and messages are dropped while it is null.
     */
    static CustomDefendDayHandler mHandler;
    private static final int MSG_WHAT_CUSTOM_DAYS = 1;
    private static final int MSG_WHAT_EDIT_DAY = 2;
    private static final int MSG_WHAT_FESTIVAL = 3;
    /**
     * Selectors for removeFromListByType, naming which pending list to search.
     */
    public static final int ADD = 1;
    public static final int MODIFY = 2;
    public static final int DELETE = 3;
    /**
     * Date string of the last long-pressed day, which the remark dialog's OK button acts on.
     */
    private String mCurrentDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_defend_date);
        // Created on the thread running onCreate, so posted callback messages are handled on that
        // thread's looper, where touching views is allowed.
        mDefendDayHandler = new CustomDefendDayHandler();
        mHandler = mDefendDayHandler;
        Toolbar toolbar = findViewById(R.id.tool_bar_custom_defend_date);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.custom_defend_date));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTxtDateTitle = findViewById(R.id.tv_title_defend_custom);
        mCalendarView = findViewById(R.id.calendarView_defend_custom);
        mTxtClickDay = findViewById(R.id.tv_click_day_defend);
        mRadioGroup = findViewById(R.id.radio_group_custom_defend_date);
        mRadioOvertime = findViewById(R.id.radio_custom_defend_date_overtime);
        mRadioTakeoff = findViewById(R.id.radio_custom_defend_date_takeoff);
        // Starts at type 1 to match the calendar's day type, which is set to 1 further down.
        nDayType = 1;
        mTxtClickDay.setText(null);
        mCalendarView.setChangeDateStatus(true);
        mCalendarView.setClickable(true);
        setCurDate();
        // Keeps the calendar's day type and nDayType in step with the checked radio button: the
        // first button gives 1 and the second gives 2.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int type = group.getCheckedRadioButtonId();
                if (type == R.id.radio_custom_defend_date_overtime){
                    mCalendarView.setDayType(1);
                    nDayType = 1;
                }else if (type == R.id.radio_custom_defend_date_takeoff){
                    mCalendarView.setDayType(2);
                    nDayType = 2;

                }
            }
        });
        // Turns each selection toggle into a pending change. A saved day that is selected again
        // gets the current type and is queued for modify, and any pending delete is dropped. A
        // saved day that is deselected moves the radio group to its stored type, is queued for
        // delete, and any pending modify is dropped. An unsaved day that is selected is queued for
        // add. An unsaved day that is deselected only has its pending add removed.
        mCalendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(@NonNull CalendarView calendarView, boolean isSelected, int year, int month, int dayOfMonth) {
                String curDate = createStrDate(year, month, dayOfMonth);
                int type = mRadioGroup.getCheckedRadioButtonId();
                // Stays 0 if neither radio button is checked.
                int holiday = 0;
                if (type == R.id.radio_custom_defend_date_overtime){
                    holiday = 1;

                }else if (type == R.id.radio_custom_defend_date_takeoff){
                    holiday = 2;

                }
                // This is the object held in mDefendDayList, so the setters below change the saved
                // list entry as well.
                CustomDefendDaysResult.CustomDefendDay defendDay = getCustomDayByStr(curDate);
                if (defendDay != null) {
                    defendDay.setCustomDay(curDate);
                    if (isSelected) {
                        defendDay.setType(holiday);
                        mModifyDefendDayList.add(defendDay);
                        removeFromListByType(DELETE, curDate);
                    }else {

                        nDayType = defendDay.getType();
                        if (nDayType == 1){
                            mRadioOvertime.setChecked(true);
                        }else if (nDayType == 2){
                            mRadioTakeoff.setChecked(true);
                        }
                        mDeleteDefendDayList.add(defendDay);
                        removeFromListByType(MODIFY, curDate);
                    }
                } else {
                    CustomDefendDaysResult.CustomDefendDay newDefendDay = new CustomDefendDaysResult.CustomDefendDay();
                    newDefendDay.setCustomDay(curDate);
                    newDefendDay.setType(holiday);
                    newDefendDay.setRemark("");
                    if (isSelected){
                        mAddDefendDayList.add(newDefendDay);
                    }else {
                        removeFromListByType(ADD, curDate);
                    }
                }

            }
        });
        // A tap only shows the date. A long press also remembers the date for the remark dialog
        // and opens it.
        mCalendarView.setOnDataClickListener(new CalendarView.OnDataClickListener() {
            @Override
            public void onDataClick(@NonNull CalendarView calendarView, int year, int month, int dayOfMonth) {
                String curDay = createStrDate(year, month, dayOfMonth);
                mTxtClickDay.setText(curDay);

            }

            @Override
            public void onDataLongPress(@NonNull CalendarView calendarView, int year, int month, int dayOfMonth) {
                mCurrentDay = createStrDate(year, month, dayOfMonth);
                mTxtClickDay.setText(mCurrentDay);
                if (mDialog != null) {
                    mDialog.show();
                }

            }
        });
        mCalendarView.setDayType(1);
        mTxtRemark = findViewById(R.id.tv_defend_remark);
        // The remark dialog is built once and shown again on each long press. It cannot be
        // cancelled, so it closes only through its two buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View remarkView = View.inflate(this, R.layout.layout_custom_date_remark,null);
        mInputLayoutRemark = remarkView.findViewById(R.id.input_layout_remark_custom_date);
        mPickerStart = remarkView.findViewById(R.id.date_picker_custom_date_remark_start);
        mPickerEnd = remarkView.findViewById(R.id.date_picker_custom_date_remark_end);
        builder.setView(remarkView);
        builder.setTitle(getString(R.string.remark));
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogUtil.d(TAG,"取消");
            }
        });
        // Stores the typed remark for mCurrentDay. For a saved day it updates that day and makes
        // sure the day is in the modify list. For an unsaved day it updates the matching pending
        // add if one exists, or else queues a new add with nDayType. Matching here uses plain
        // string equality on the date text.
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogUtil.d(TAG,"确定");
                String remark = mInputLayoutRemark.getEditText().getText().toString();
                CustomDefendDaysResult.CustomDefendDay defendDay = getCustomDayByStr(mCurrentDay);
                if (defendDay != null){
                    LogUtil.d(TAG,"确定 已保存的  current = " + mCurrentDay);
                    defendDay.setRemark(remark);
                    // defend day 信息是否已保存在 mModifyDefendDayList 列表中
                    boolean bHasMdf = false;
                    int nMdfSize = mModifyDefendDayList.size();
                    for (int i = 0; i < nMdfSize; i++){
                        CustomDefendDaysResult.CustomDefendDay modDay = mModifyDefendDayList.get(i);
                        LogUtil.d(TAG,"确定 current = " + mCurrentDay + ", modday  = " + modDay.getCustomDay());
                        if (modDay.getCustomDay().equals(mCurrentDay)){
                            bHasMdf = true;
                            modDay.setRemark(remark);
                            break;
                        }
                    }
                    if (!bHasMdf){
                        LogUtil.d(TAG,"确定 修改已保存的  current = " + defendDay.getRemark());
                        mModifyDefendDayList.add(defendDay);
                    }
                }else {
                    LogUtil.d(TAG,"确定 没有保存的  current = " + mCurrentDay);
                    CustomDefendDaysResult.CustomDefendDay newDay = new CustomDefendDaysResult.CustomDefendDay();
                    newDay.setRemark(remark);
                    newDay.setType(nDayType);
                    newDay.setCustomDay(mCurrentDay);
                    // 当前 defend day 信息是否已保存在 mAddDefendDayList 列表中
                    boolean bHasAdd = false;
                    int nAddSize = mAddDefendDayList.size();
                    for (int i = 0; i < nAddSize; i++){
                        CustomDefendDaysResult.CustomDefendDay addDay = mAddDefendDayList.get(i);
                        if (addDay.getCustomDay().equals(mCurrentDay)){
                            bHasAdd = true;
                            addDay.setRemark(remark);
                            break;
                        }
                    }
                    if (!bHasAdd){
                        mAddDefendDayList.add(newDay);
                    }
                }
            }
        });
        mDialog = builder.create();
        // Both requests answer asynchronously, through CustomDaysCallback and FestivalCallback.
        HTCloudUtil.getCustomDefendDays();
        HTCloudUtil.getFestival();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save,menu);
        return true;
    }

    /**
     * On Save, each pending add is sent with its date, type and remark. Each modify and each
     * delete is sent by the day's server ID. Every list is cleared after it is sent. The item is
     * then still passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int nID = item.getItemId();
        if (nID == R.id.save){
            if(mAddDefendDayList != null){
                int nAddSize = mAddDefendDayList.size();
                for (int i = 0 ; i < nAddSize; i++){
                    CustomDefendDaysResult.CustomDefendDay addDay = mAddDefendDayList.get(i);
                    LogUtil.d(TAG,"增加 日期:" + addDay.getCustomDay() + ",类型:" + addDay.getType() + ",备注:" + addDay.getRemark());
                    // The remark is sent as bytes in the platform default charset, which is UTF-8
                    // on Android.
                    HTCloudUtil.addCustomDefendDay(addDay.getCustomDay(), addDay.getType(), addDay.getRemark().getBytes());
                }
                // Sent changes are no longer pending, so a second Save does not send them again.
                mAddDefendDayList.clear();
            }
            if (mModifyDefendDayList != null){
                int nModifySize = mModifyDefendDayList.size();
                for (int i = 0; i < nModifySize; i++){
                    CustomDefendDaysResult.CustomDefendDay modDay = mModifyDefendDayList.get(i);
                    LogUtil.d(TAG,"修改 日期:" + modDay.getCustomDay() + ",类型:" + modDay.getType() + ",备注:" + modDay.getRemark());
                    HTCloudUtil.modifyCustomDefendDay(modDay.getID(), modDay.getType(), modDay.getRemark().getBytes());
                }
                mModifyDefendDayList.clear();
            }
            if (mDeleteDefendDayList != null){
                int nDeleteSize = mDeleteDefendDayList.size();
                for (int i = 0; i < nDeleteSize; i++){
                    CustomDefendDaysResult.CustomDefendDay deleteDay = mDeleteDefendDayList.get(i);
                    LogUtil.d(TAG,"删除 ID:" + deleteDay.getID() + " 日期:" + deleteDay.getCustomDay() + ",类型:" + deleteDay.getType() + ",备注:" + deleteDay.getRemark());
                    HTCloudUtil.deleteCustomDefendDay(deleteDay.getID());
                }
                mDeleteDefendDayList.clear();
            }
            // Loaded again, so a day just added is known by its server ID and one just deleted is gone.
            HTCloudUtil.getCustomDefendDays();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes the first entry in the chosen pending list whose date is the same day as strDate,
     * compared with compareDate. An entry whose date cannot be parsed is skipped, and the search
     * goes on. An unknown selector changes nothing.
     */
    private void removeFromListByType(int nType, String strDate){
        Iterator<CustomDefendDaysResult.CustomDefendDay> iterator = null;
        switch (nType){
            case ADD:{
                iterator = mAddDefendDayList.iterator();
                while (iterator.hasNext()) {
                    CustomDefendDaysResult.CustomDefendDay addDay = iterator.next();
                    try {
                        if (compareDate(addDay.getCustomDay(),strDate) == 0){
                            iterator.remove();
                            break;
                        }
                    } catch (ParseException e) {
                    }

                }
                break;
            }
            case MODIFY:{
                iterator = mModifyDefendDayList.iterator();
                while (iterator.hasNext()){
                    CustomDefendDaysResult.CustomDefendDay modDay = iterator.next();
                    try {
                        if (compareDate(modDay.getCustomDay(),strDate) == 0){
                            iterator.remove();
                            break;
                        }
                    } catch (ParseException e) {
                    }
                }
                break;
            }
            case DELETE:{
                iterator = mDeleteDefendDayList.iterator();
                while (iterator.hasNext()){
                    CustomDefendDaysResult.CustomDefendDay delDay = iterator.next();
                    try {
                        if (compareDate(delDay.getCustomDay(),strDate) == 0){
                            iterator.remove();
                            break;
                        }
                    } catch (ParseException e) {
                    }
                }
                break;
            }
            default:
                break;
        }

    }
    /**
     * Reports whether the given year, zero-based month and day is among the saved days. If an
     * entry's date cannot be parsed, the search stops and returns false.
     */
    private boolean isSavedDay(int year, int month, int date){
        String day = createStrDate(year, month, date);
        int nDefendDayTotal = mDefendDayList == null ? 0 : mDefendDayList.size();
        for (int i = 0; i < nDefendDayTotal; i++){
            CustomDefendDaysResult.CustomDefendDay defendDay = mDefendDayList.get(i);
            LogUtil.d(TAG,"[isSavedDay] day = "+day+", defendDay = "+defendDay.getCustomDay());
            try {
                int nEqual = compareDate(defendDay.getCustomDay(),day);
                if (nEqual == 0) {
                    return true;
                }
            } catch (ParseException e) {

                return false;
            }
        }
        return false;
    }

    /**
     * Same check as isSavedDay, but for a date string that is already formatted.
     */
    private boolean isSaveDayByString(String strDate){
        int nDefendDayTotal = mDefendDayList == null ? 0 : mDefendDayList.size();
        for (int i = 0; i < nDefendDayTotal; i++){
            CustomDefendDaysResult.CustomDefendDay defendDay = mDefendDayList.get(i);
            try {
                int nEqual = compareDate(defendDay.getCustomDay(),strDate);
                if (nEqual == 0) {
                    return true;
                }
            } catch (ParseException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the saved entry itself, not a copy, for the day in strDate. It returns null if there
     * is no match, if the list is null, or if any entry checked before a match fails to parse.
     */
    private CustomDefendDaysResult.CustomDefendDay getCustomDayByStr(String strDate){
        int nDefendDayTotal = mDefendDayList == null ? 0 : mDefendDayList.size();
        for (int i = 0; i < nDefendDayTotal; i++){
            CustomDefendDaysResult.CustomDefendDay defendDay = mDefendDayList.get(i);
            try {
                int nEqual = compareDate(defendDay.getCustomDay(),strDate);
                if (nEqual == 0) {
                    return defendDay;
                }
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Each of these three moves the calendar (to the next month, the previous month, or the
     * current date) and then refreshes the year/month title.
     */
    public void next(View view){
        mCalendarView.nextMonth();
        setCurDate();
    }
    public  void last(View view) {
        mCalendarView.lastMonth();
        setCurDate();
    }
    public void today(View view) {
        Calendar calendar = Calendar.getInstance();
        mCalendarView.setCalendar(calendar);
        setCurDate();
    }
    private void setCurDate(){
        // The calendar's month is zero-based, so 1 is added before it is shown.
        mTxtDateTitle.setText(mCalendarView.getYear()+getString(R.string.year)
                +(mCalendarView.getMonth()+1)+getString(R.string.month));
    }

    /**
     * Parses both strings as yyyy-MM-dd and compares their millisecond times, returning 1, -1 or
     * 0. A string that does not parse throws ParseException to the caller.
     */
    private int compareDate(String day1, String day2) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        Date dt1 = sdf.parse(day1);
        Date dt2 = sdf.parse(day2);
        if (dt1.getTime() > dt2.getTime()){
            return 1;
        }else if (dt1.getTime() < dt2.getTime()){
            return -1;
        }else{
            return 0;
        }
    }

    /**
     * Builds the yyyy-MM-dd text used as the key for each day. The month arrives zero-based and is
     * shifted up, and month and day are zero-padded to two digits. For example, year 12, month 8
     * and day 3 give "12-09-03".
     */
    private String createStrDate(int nYear, int nMonth, int nDay){
        nMonth = nMonth + 1;
        String strMonth = nMonth > 9 ? String.valueOf(nMonth) : "0" + nMonth;
        String strDay = nDay > 9 ? String.valueOf(nDay) : "0" + nDay;
        return String.valueOf(nYear) + "-"+strMonth + "-"+strDay;
    }


    /**
     * Hands the saved-days response bytes to the handler, so the list and calendar are updated on
     * the handler's thread.
     */
    public static void CustomDaysCallback(byte[]bytes){
        if (mHandler != null){
            Message message = mHandler.obtainMessage();
            message.what = MSG_WHAT_CUSTOM_DAYS;
            message.obj = bytes;
            mHandler.sendMessage(message);
        }

    }
    /**
     * Hands the response to an add, modify or delete request to the handler.
     */
    public static void EditDayCallback(byte[]bytes){
        if (mHandler != null){
            Message message = mHandler.obtainMessage();
            message.what = MSG_WHAT_EDIT_DAY;
            message.obj = bytes;
            mHandler.sendMessage(message);
        }
    }
    /**
     * Passes nflag in arg1, and the handler parses the festival bytes only when it is positive.
     */
    public static void FestivalCallback(int nflag, byte[]bytes){
        if (mHandler != null){
            Message message = mHandler.obtainMessage();
            message.what = MSG_WHAT_FESTIVAL;
            message.obj = bytes;
            message.arg1 = nflag;
            mHandler.sendMessage(message);
        }
    }

    class CustomDefendDayHandler extends Handler{
        public CustomDefendDayHandler() {
            super();
        }

        public CustomDefendDayHandler(Looper looper) {
        }

        /**
         * Handles every message here directly, using the what code.
         */
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what){
                case MSG_WHAT_CUSTOM_DAYS:{
                    try {
                        // The bytes are decoded as UTF-8 and replace mDefendDayList wholesale. The
                        // raw-typed copy is what the calendar receives as its selected dates.
                        String strJSon = new String((byte[]) msg.obj,"utf8");
                        CustomDefendDaysResult result = new Gson().fromJson(strJSon, CustomDefendDaysResult.class);
                        mDefendDayList = result.getCustomDefendDay();
                        List strs = new ArrayList<>();
                        strs.addAll(mDefendDayList);
                        mCalendarView.setSelectDate(strs);
                        LogUtil.d(TAG,"Handler DefendDayList Size = " + mDefendDayList.size());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    break;
                }
                case MSG_WHAT_EDIT_DAY:{
                    // Decoded with the platform default charset. A success toast is shown only
                    // when error_code is 0, and nothing is shown otherwise.
                    String strJson = new String((byte[])msg.obj);
                    ErrorResult errorResult = new Gson().fromJson(strJson, ErrorResult.class);
                    if (errorResult.getError_code() == 0){
                        Toast.makeText(CustomDefendDateActivity.this,getString(R.string.save_success),Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case MSG_WHAT_FESTIVAL:{
                    String strJson = new String((byte[]) msg.obj);
                    if (msg.arg1 > 0){
                        try {
                            // Each object in "festivals" becomes a Festival, and a missing field
                            // is simply left unset. A JSONException stops the loop: entries added
                            // before it stay in mFestivalList, but the calendar is not updated for
                            // this response.
                            JSONObject object = new JSONObject(strJson);
                            if (object.has("festivals")){
                                JSONArray festivalArray = object.getJSONArray("festivals");
                                int nLen = festivalArray.length();
                                for (int i=0; i < nLen; i++){
                                    Festival festival = new Festival();
                                    JSONObject objFes = festivalArray.getJSONObject(i);
                                    if (objFes.has("id")){
                                        festival.setId(objFes.getInt("id"));
                                    }
                                    if (objFes.has("dateday")){
                                        festival.setDateday(objFes.getString("dateday"));
                                    }
                                    if (objFes.has("type")){
                                        festival.setType(objFes.getInt("type"));
                                    }
                                    if (objFes.has("holiday")){
                                        festival.setHoliday(objFes.getString("holiday"));
                                    }
                                    if (objFes.has("remark")){
                                        festival.setRemark(objFes.getString("remark"));
                                    }

                                    mFestivalList.add(festival);
                                }
                                mCalendarView.setFestivalData(mFestivalList);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

}
