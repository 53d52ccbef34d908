/*
 * Shows a device's recorded video for one day on a timeline, and lets the user pick another day
 * from a calendar dialog that marks the days with records. onResume and the dialog's confirm
 * button ask HTCloudUtil for a day's record list. onMonthChanged asks for the month's marked days.
 * Replies arrive as byte arrays through the static devRecordListCallback and devRecordMonthList,
 * which post them to DeviceRecordFragHandler to be parsed as JSON. Releasing a touch on the
 * timeline either starts playback (over the network first, through NetSDK once bDeviceRecordPlay
 * is set) or calls RequestStream again. The static mHandler exists only after initView has run, so
 * replies that arrive earlier are dropped.
 */
package com.belvolix.cloud.fragment;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.belvolix.cloud.R;
import com.belvolix.cloud.activity.DeviceActivity;
import com.belvolix.cloud.base.BaseApplication;
import com.belvolix.cloud.pojo.DevRecordResult;
import com.belvolix.cloud.utils.DateUtils;
import com.belvolix.cloud.utils.DevRecordMonthDecorator;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.belvolix.cloud.view.DeviceRecordView;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDate;
import org.threeten.bp.Month;

public class DeviceRecordFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = DeviceRecordFragment.class.getCanonicalName();
    /**
     * Static so the static callbacks can reach it; each initView replaces it with a handler for
     * the newest view, and while it is null the callbacks discard their data.
     */
    static DeviceRecordFragHandler mHandler;

    /**
     * Message codes that tell dispatchMessage whether msg.obj holds a day's record list or a
     * month's marked days.
     */
    private static final int MSG_WHAT_DEV_RECORD_LIST = 1;
    private static final int MSG_WHAT_DEV_RECORD_MONTH_LIST = 2;

    public DeviceRecordView mDeviceRecordView;
    LinearLayout mLayoutDeviceRecordTitle;
    TextView tvDevRecordTitle;
    CalendarDay mCurrentCalendarDay;       // 当前选定日期
    Date mRecordDate;       // The day the title shows, null for today
    MaterialCalendarView mWidget;
    AlertDialog mRecordMonthListDialog;
    List<CalendarDay> mRecordMonthList = new ArrayList<>();       //  有录像的日期列表

    /**
     * Filled by the handler across several reply packets and cleared before each new day query, so
     * packets from different queries are not mixed.
     */
    public List<DevRecordResult> mDevRecordResultList = new ArrayList<>();      // 查询到的当前选中的时间内的录像列表
    public String mCurrentDeviceRecordTime;     // 当前的回放时间
    /**
     * Decides the touch-up path: false sends a network playback request, true plays through
     * NetSDK; it is reset to false here when the touch falls outside the records.
     */
    public boolean bDeviceRecordPlay = false; // 是否启动了设备录像回放

    /**
     * Set with nDevRecordCurrentYear in onMonthChanged, in 1 to 12 form; a month reply is used
     * only if its year and month equal these two.
     */
    private int nDevRecordCurrentMonth;	// 当前查询到的记录的月份
    private int nDevRecordCurrentYear;	// 当前查询到的记录的年份

    /**
     * Stores each new instance in the static mthiz, so mthiz always refers to the most recently
     * constructed fragment.
     */
    public DeviceRecordFragment() {
        mthiz = this;
    }

    public static DeviceRecordFragment mthiz;

    public static DeviceRecordFragment newInstance() {
        return new DeviceRecordFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_record, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after initView, so mDeviceRecordView is set by the time the view is torn down.
        mDeviceRecordView.stopMoveDetector(); // 结束这个动态检测
    }

    @Override
    public void onClick(View view) {
        // Only the title row is registered with this listener; tapping it opens the calendar
        // dialog.
        if (view.getId() == R.id.layout_dev_record_title) {
            showRecordCalendarDialog();
        }
    }

    /**
     * 初始化组件
     * @param view
     */
    private void initView(View view) {
        mLayoutDeviceRecordTitle = view.findViewById(R.id.layout_dev_record_title);
        tvDevRecordTitle = view.findViewById(R.id.tv_dev_record_title);
        mDeviceRecordView = view.findViewById(R.id.view_device_record);
        // Created with the no-argument Handler constructor on the thread running onCreateView, so
        // dispatchMessage runs on that thread's looper, where it may touch views.
        mHandler = new DeviceRecordFragHandler();

        mLayoutDeviceRecordTitle.setOnClickListener(this);
        mDeviceRecordView.setDeviceRecordListener(new DeviceRecordView.DeviceRecordListener() {
            @Override
            public void onDeviceRecordActionDown() {
            }

            @Override
            public void onDeviceRecordActionUp(boolean bIntersect, DevRecordResult devRecordResult, String selectTime) {
                // bIntersect is true when the release lands on a record block; devRecordResult is
                // then that block and selectTime is the time under the touch.
                if (bIntersect) {
                    // 触点和时间框有交集
                    mCurrentDeviceRecordTime = selectTime;  // 取到当前选中的时间
                    DeviceActivity.mThis.RecordFragmentType = 1;  // 已经选中了时间轴
                    LogUtil.i(TAG, "onDeviceRecordActionUp:" + devRecordResult.getStarttime() + "," + devRecordResult.getStoptime());
                    if (!bDeviceRecordPlay) {
                        // 通过网络请求去启动设备的回放
                        HTCloudUtil.reqDevPlayback(DeviceActivity.mThis.mDevice.getDevdbid(), DeviceActivity.mThis.mDevice.getDevtype(), 1);      // 请求当前设备回放
                    } else {
                        // 通过NetSDK去启动设备的回放
                        DeviceActivity.mThis.mediaPlayerView.devRecordPlayedTime = 0; // 重置这个局部已经播放时间
                        Date stTime = DateUtils.getDate(mCurrentDeviceRecordTime); // 得到当前要播放视频的时间
                        String str_startTime = DateUtils.getStringDateFormat1(stTime);
                        Calendar curDate = Calendar.getInstance();
                        curDate.setTime(stTime);
                        // Ends the playback at 23:59:59 of the start's own day in yyyyMMddHHmmss
                        // form; Calendar.MONTH is 0-based, so March (2) prints as 03.
                        String str_stopTime = String.format(Locale.getDefault(), "%04d%02d%02d235959", curDate.get(Calendar.YEAR), curDate.get(Calendar.MONTH) + 1, curDate.get(Calendar.DAY_OF_MONTH));
                        HTCloudUtil.netSdkPlayBackPlay(str_startTime, str_stopTime, 0); // 通知插件播放设备的回放
                    }
                } else {
                    // 没有交集
                    if (mDevRecordResultList.size() > 0) {
                        DevRecordResult lastDevRecordResult = mDevRecordResultList.get(mDevRecordResultList.size() - 1);
                        // 如果触点超过了时间轴
                        if (mCurrentDeviceRecordTime != null) {
                            DeviceActivity.mThis.RecordFragmentType = 0;  // 已经退出了时间轴
                            // Reverts only if the last chosen time is at or before the stop time
                            // of the final record in the list; otherwise the selection and the
                            // play flag are kept.
                            if (DateUtils.getDate(mCurrentDeviceRecordTime).compareTo(DateUtils.getDate(lastDevRecordResult.getStoptime())) <= 0) {
                                // Requests the stream nCurrentStream again, resets the timeline
                                // selection and clears the play flag, so the next touch inside a
                                // record starts with a network playback request.
                                DeviceActivity.mThis.RequestStream(DeviceActivity.mThis.nCurrentStream);
                                mDeviceRecordView.resetSelectPosition();
                                bDeviceRecordPlay = false;
                            }
                        }
                    }
                }
            }

            @Override
            public void onSelectTimeClick(String str) {
                TimePickerDialog td = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // 选中
                    }
                },0, 0, true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");
        // The list is cleared before the query because result packets are appended to it.
        mDevRecordResultList.clear();
        Calendar curDate = Calendar.getInstance();
        // A null mRecordDate means no day was confirmed in the calendar yet, so today is queried;
        // after a confirm, returning to this fragment queries that day again.
        curDate.setTime(mRecordDate != null ? mRecordDate : new Date());
        // Requests the full range of the day the title shows, from 00:00:00 to 23:59:59, in local
        // time.
        String requestStartTime = String.format(Locale.getDefault(), "%04d-%02d-%02d", curDate.get(Calendar.YEAR), curDate.get(Calendar.MONTH)  +1, curDate.get(Calendar.DAY_OF_MONTH));
        String requestStopTime = requestStartTime + " 23:59:59";
        requestStartTime += " 00:00:00";
        // The reply comes later through devRecordListCallback and is appended to the list cleared
        // above.
        HTCloudUtil.getDevRecordList(DeviceActivity.mThis.mDevice.getDevdbid(), DeviceActivity.mThis.mDevice.getDevtype(), DeviceActivity.mThis.curChannel, 55, requestStartTime, requestStopTime, 0, 0, 0); // 请求录像列表
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause");
    }

    /**
     * 显示日历对话框
     */
    private void showRecordCalendarDialog() {
        // Builds a new dialog and calendar on every title tap; mWidget is replaced so the month
        // handler decorates the calendar currently shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View contentView = LinearLayout.inflate(getContext(), R.layout.layout_device_record_calendar, null);
        mWidget = contentView.findViewById(R.id.recordCalendarView);
        mWidget.setOnDateChangedListener(new OnDateSelectedListener() {

            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                // Tracks the last tapped day; the confirm button reads it.
                mCurrentCalendarDay = date; // 当前选中的日期
            }
        });

        //Set a listener to watch for month changes
        mWidget.setOnMonthChangedListener(new OnMonthChangedListener() {

            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                // 日历对话框中月份发生了变化
                LogUtil.i(TAG, "\u6708\u4efd\u53d8\u5316 \u5f53\u524d\u6708\u4efd:" + (date.getMonth() + 1));
                nDevRecordCurrentYear = date.getYear();
                // CalendarDay months run 0 to 11, like java.util.Calendar; the server's months run
                // 1 to 12, so one is added. The year and month are kept so the month reply can be
                // matched against them.
                nDevRecordCurrentMonth = date.getMonth() + 1; // 这里+1
                // The reply comes through devRecordMonthList; the same 1-based month stored above
                // is sent.
                HTCloudUtil.getDevRecordMonthList(DeviceActivity.mThis.mDevice.getDevdbid(), DeviceActivity.mThis.mDevice.getDevtype(), DeviceActivity.mThis.curChannel, date.getYear(), date.getMonth() + 1);

            }
        });
        // Days of the neighbouring months are drawn in the grid too.
        mWidget.setShowOtherDates(MaterialCalendarView.SHOW_ALL);
        // 日历范围限定在今年之内
        LocalDate instance = LocalDate.now();
        mWidget.setSelectedDate(toCalendarDay(instance));
        // Set along with the selection so confirming without tapping a day uses today.
        mCurrentCalendarDay = toCalendarDay(instance);
        // The selectable range is 1 January to 31 December of the current year; toCalendarDay
        // adjusts the month numbers.
        LocalDate min = LocalDate.of(instance.getYear(), Month.JANUARY, 1);
        LocalDate max = LocalDate.of(instance.getYear(), Month.DECEMBER, 31);
        mWidget.state().edit().setMinimumDate(toCalendarDay(min)).setMaximumDate(toCalendarDay(max)).commit();
        builder.setCancelable(false);
        builder.setView(contentView);
        //如果一直处于在一个活动页面，按手机的返回、菜单键、HOME键这个对话框不会消失
        builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The selected day is compared with today's year, month and day to choose between
                // the fixed title for today and a month-day title.
                Calendar curDate = Calendar.getInstance();
                curDate.setTime(new Date());

                // Calendar.MONTH and the CalendarDay month are both 0-based, so they are compared
                // directly.
                if (mCurrentCalendarDay.getYear() ==curDate.get(Calendar.YEAR)  &&
                        mCurrentCalendarDay.getMonth() == curDate.get(Calendar.MONTH) &&
                        mCurrentCalendarDay.getDay() == curDate.get(Calendar.DAY_OF_MONTH)) {
                    tvDevRecordTitle.setText("\u4eca\u65e5\u5f55\u50cf");
                } else {
                    // 设置标题显示
                    tvDevRecordTitle.setText((mCurrentCalendarDay.getMonth() + 1) + "-" + mCurrentCalendarDay.getDay() + "\u5f55\u50cf");
                }
                // Remembered so onResume queries this same day instead of today.
                mRecordDate = mCurrentCalendarDay.getDate();

                // The CalendarDay month is 0-based, so one is added for the string.
                String requestStartTime = String.format(Locale.getDefault(), "%04d-%02d-%02d", mCurrentCalendarDay.getYear(), mCurrentCalendarDay.getMonth() + 1, mCurrentCalendarDay.getDay());
                String requestStopTime = requestStartTime + " 23:59:59";
                requestStartTime += " 00:00:00";
                // Cleared before the loop, so a later reply starts from an empty list.
                mDevRecordResultList.clear();
                // A query is sent only if the chosen day is among the days the month reply marked
                // with records; that list holds each day once, so at most one query goes out, and
                // none if the month reply has not arrived.
                for (CalendarDay calendarDay : mRecordMonthList) {
                    if (calendarDay.equals(mCurrentCalendarDay)) {
                        // getInstance keeps the current time of day; only year, month and day are
                        // replaced before the date goes to the timeline view.
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.YEAR, calendarDay.getYear());
                        // Already the 0-based month that Calendar expects.
                        c.set(Calendar.MONTH, calendarDay.getMonth());
                        c.set(Calendar.DAY_OF_MONTH, calendarDay.getDay());
                        mDeviceRecordView.setDate(c.getTime()); // 设置录像的当前日期
                        // 有录像记录的日期
                        HTCloudUtil.getDevRecordList(DeviceActivity.mThis.mDevice.getDevdbid(), DeviceActivity.mThis.mDevice.getDevtype(), DeviceActivity.mThis.curChannel, 55, requestStartTime, requestStopTime, 0, 0, 0); // 请求录像列表
                        LogUtil.d(TAG, "\u67e5\u8be2\u4e8b\u4ef6");
                    }
                }
            }
        });
        builder.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        // Kept in a field so the dialog can be reached after it is shown.
        mRecordMonthListDialog = builder.create();
        mRecordMonthListDialog.show();
    }

    /**
     * LocalDate (months 1 to 12) to CalendarDay (months 0 to 11).
     */
    private static CalendarDay toCalendarDay(LocalDate date) {
        // Subtracts one from the LocalDate month: December, month value 12, becomes CalendarDay
        // month 11.
        return CalendarDay.from(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
    }

    /**
     *  返回一个月有多少天
     * @param year
     * @param month
     * @return
     */
    private int getDaysOfMonth(int year, int month) {
        // Expects a 0-based month, as Calendar does; month 1 gives February's length, 28 or 29
        // depending on the year.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * 获取到的录像列表
     * @param data
     */
    public static void devRecordListCallback(byte[] data) {
        // May be called from any thread; the message is handled on the handler's thread.
        if (null != mHandler) {
            Message message = mHandler.obtainMessage();
            message.obj = data;
            message.what = MSG_WHAT_DEV_RECORD_LIST;
            mHandler.sendMessage(message);
        }
    }

    /**
     * 得到月份的日历中标示记录的信息
     * @param data
     */
    public static void devRecordMonthList(byte[] data) {
        if (null != mHandler) {
            Message message = mHandler.obtainMessage();
            message.obj = data;
            message.what = MSG_WHAT_DEV_RECORD_MONTH_LIST;
            mHandler.sendMessage(message);
        }
    }

    class DeviceRecordFragHandler extends Handler {
        public DeviceRecordFragHandler() {
        }

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_DEV_RECORD_LIST:
                    // The bytes are decoded with the platform default charset.
                    String json = new String((byte[]) msg.obj);
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // A missing or non-zero reqslt shows the fixed failure toast and leaves
                        // the list as it is.
                        if (jsonObject.has("reqslt") && jsonObject.getInt("reqslt") == 0) {
                            if (jsonObject.has("finallypacket")) {
                                int nFinallyPacket = jsonObject.getInt("finallypacket");
                                // A missing key in any entry throws JSONException, which stops
                                // this packet; the entries already added stay in the list.
                                JSONArray jsonArray = jsonObject.getJSONArray("filelist");
                                for (int i=0; i<jsonArray.length(); i++) {
                                    JSONObject jsonObject_file = jsonArray.getJSONObject(i);
                                    String str_filename = jsonObject_file.getString("filename");
                                    String str_starttime = jsonObject_file.getString("starttime");
                                    String str_stoptime = jsonObject_file.getString("stoptime");
                                    int nFilesize = jsonObject_file.getInt("filesize");
                                    int nFiletype = jsonObject_file.getInt("filetype");
                                    DevRecordResult devRecordResult = new DevRecordResult();
                                    devRecordResult.setFilename(str_filename);
                                    devRecordResult.setStarttime(str_starttime);
                                    devRecordResult.setStoptime(str_stoptime);
                                    devRecordResult.setFilesize(nFilesize);
                                    devRecordResult.setFiletype(nFiletype);
                                    mDevRecordResultList.add(devRecordResult);
                                }
                                // 得到录像列表
                                if (nFinallyPacket == 1) {
                                    // 最后一个包
                                    mDeviceRecordView.setDevRecordList(mDevRecordResultList); // 设置当前的录像列表
                                }
                            } else {
                                Toast.makeText(BaseApplication.getContext(), "\u65e0\u8bbe\u5907\u5f55\u50cf\u6587\u4ef6", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(BaseApplication.getContext(), "\u8bbe\u5907\u5f55\u50cf\u67e5\u8be2\u5931\u8d25", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // Parse errors are only printed; the list keeps what was appended before
                        // the error.
                        e.printStackTrace();
                    }
                    break;
                case MSG_WHAT_DEV_RECORD_MONTH_LIST:    // 得到月份录像列表
                    json = new String((byte[]) msg.obj);
                    // Cleared before parsing, so a failed or mismatched reply leaves no day marked
                    // for the confirm button.
                    mRecordMonthList.clear();
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        if (jsonObject.has("reqslt")) {
                            int nReqSlt = jsonObject.getInt("reqslt");
                            if (nReqSlt == 0) {
                                if (jsonObject.has("year") && jsonObject.has("month")) {
                                    int nYear = jsonObject.getInt("year");
                                    int nMonth = jsonObject.getInt("month");
                                    JSONObject jsonMonthlyrecord = jsonObject.getJSONObject("monthlyrecord");
                                    // A late reply for a month the user has already left does not
                                    // match the stored year and month and is ignored.
                                    if (nYear == nDevRecordCurrentYear && nMonth == nDevRecordCurrentMonth) {
                                        String str_day = null;
                                        int nRecord = 0;
                                        // Keys run from day1 to the month's last day; a key
                                        // holding 1 marks that day, and any other value or a
                                        // missing key leaves it unmarked.
                                        int nDays = getDaysOfMonth(nYear, nMonth-1);
                                        for (int i=0; i<nDays; i++) {
                                            str_day = "day" + (i + 1);
                                            if (jsonMonthlyrecord.has(str_day)) {
                                                // 当前日
                                                nRecord = jsonMonthlyrecord.getInt(str_day);
                                                if (nRecord == 1) {
                                                    // The reply's month is 1-based; the CalendarDay is
                                                    // built with one subtracted, matching the rest of
                                                    // this fragment.
                                                    CalendarDay calendarDay = CalendarDay.from(nYear, nMonth - 1, i+1);
                                                    mRecordMonthList.add(calendarDay);
                                                }
                                            }
                                        }
                                        // 有录像记录的日期
                                        mWidget.addDecorator(new DevRecordMonthDecorator(Color.RED, mRecordMonthList));
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // On a parse error the month list may hold only the days added before the
                        // failure.
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
}
