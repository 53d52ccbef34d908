/*
 * Shows the cloud-recorded events of one device channel for a chosen day and loads a snapshot
 * picture for each event. When the view is built, a query for today's events goes to HTCloudUtil.
 * The replies come back through the static devEventCallback and snapUrlCallback and pass to a
 * Handler. The events reply fills eventList and asks for one snapshot URL per event, and each
 * snapshot reply starts a download thread that redraws the CloudRecordView once its Bitmap is
 * decoded. The title opens a calendar dialog that queries the chosen day the same way, and
 * releasing on an event in the view starts playback.
 */
package com.belvolix.cloud.fragment;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.belvolix.cloud.R;
import com.belvolix.cloud.activity.DeviceActivity;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.belvolix.cloud.utils.StringUtil;
import com.belvolix.cloud.view.CloudRecordView;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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

public class CloudRecordFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = CloudRecordFragment.class.getSimpleName();
    /**
     * Set in the constructor, so it holds the most recently constructed instance.
     */
    public static CloudRecordFragment mthiz;

    private static final int MSG_WHAT_EVENT = 0x01;
    private static final int MSG_WHAT_SNAP = 0x02;
    private static final int MSG_WHAT_UPDATE_VIEW = 0x03;

    /**
     * Static so that the static callbacks can reach it. It stays null until initView runs, and
     * callbacks that arrive before then are dropped.
     */
    static CloudRecordFragHandler mHandler;

    LinearLayout mLayoutTitle;
    MaterialCalendarView mWidget;
    CalendarDay mCurrentCalendarDay;
    AlertDialog mDialog;
    TextView textViewTitle;
    public CloudRecordView mCloudRecordView;

    /**
     * Rebuilt on each events reply, and searched by dbid when a snapshot URL arrives.
     */
    List<Event> eventList = new ArrayList<>();

    /**
     * Last event released on in the record view, with its file and time range. A second release on
     * an event with the same dbid replays the range instead of requesting the record again.
     */
    public Event mCurEvent;
    public String mCurFilename;
    public String mCurStartTime;
    public String mCurStopTime;
    public boolean bCloudRecordPlay = false;

    public CloudRecordFragment() {
        mthiz = this;
    }

    public static CloudRecordFragment newInstance() {
        return new CloudRecordFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        // Only the title row is registered with this listener. A click on it opens the day picker.
        if (view.getId() == R.id.layout_cloud_record_title) {
            showRecordCalendarDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.i(TAG, "onResume");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_cloud_record, container, false);
        initView(contentView);

        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the view's move detection along with the view.
        mCloudRecordView.stopMoveDetector();
    }

    private void initView(View contentView) {
        mLayoutTitle = contentView.findViewById(R.id.layout_cloud_record_title);
        textViewTitle = contentView.findViewById(R.id.tv_cloud_record_title);
        mCloudRecordView = contentView.findViewById(R.id.cloud_record_view);

        // Created here on the main thread, so the Handler is bound to the main looper and every
        // message, including download results, is handled on the UI thread.
        mHandler = new CloudRecordFragHandler();

        mLayoutTitle.setOnClickListener(this);

        mCloudRecordView.setCloudRecordListener(new CloudRecordView.CloudRecordListener() {
            @Override
            public void onCloudRecordActionUp(boolean isUp, Event event, String filename, String startTime, String stopTime) {
                // Acts only on release. The activity's RecordFragmentType is set to 2 before
                // playback begins.
                if (isUp) {
                    DeviceActivity.mThis.RecordFragmentType = 2;
                    // Events are compared by dbid, not by reference, because each events reply
                    // builds new Event objects. The first release finds mCurEvent null and always
                    // takes the reqRecord branch.
                    if (mCurEvent != null && mCurEvent.getDbid() == event.getDbid()) {
                        HTCloudUtil.netSdkPlayBackPlay(startTime, stopTime, 0);
                    } else {
                        HTCloudUtil.reqRecord(event.getDevdbid(), event.getDevtype());
                    }
                    // Stored after the branch so that the comparison above sees the previously
                    // chosen event.
                    mCurEvent = event;
                    mCurFilename = filename;
                    mCurStartTime = startTime;
                    mCurStopTime = stopTime;
                }
            }
        });

        // The first query covers the whole current day, from 00:00:00 to 23:59:59, for the
        // activity's device and current channel.
        Date curDate = new Date();
        String startTime = StringUtil.dateToStrShort(curDate) + " 00:00:00";
        String stopTime = StringUtil.dateToStrShort(curDate) + " 23:59:59";

        HTCloudUtil.queryEventByTime(DeviceActivity.mThis.mDevice.getDevdbid(), DeviceActivity.mThis.curChannel, 0, startTime, stopTime);
    }

    private void showRecordCalendarDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = LinearLayout.inflate(getContext(), R.layout.layout_device_record_calendar, null);

        // A new calendar is inflated for each dialog, so mWidget always refers to the one
        // currently shown.
        mWidget = view.findViewById(R.id.recordCalendarView);
        mWidget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                mCurrentCalendarDay = date;
            }
        });
        mWidget.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                LogUtil.i(TAG, "月份变化 当前月份:" + (date.getMonth() + 1));
            }
        });
        mWidget.setShowOtherDates(MaterialCalendarView.SHOW_ALL);

        LocalDate localDate = LocalDate.now();
        mWidget.setSelectedDate(toCalendarDay(localDate));
        // setSelectedDate does not notify the listener, so start from the preselected day
        mCurrentCalendarDay = mWidget.getSelectedDate();

        LocalDate minDate = LocalDate.of(localDate.getYear(), Month.JANUARY, 1);
        LocalDate maxDate = LocalDate.of(localDate.getYear(), Month.DECEMBER, 31);
        // Only dates within the current calendar year, January 1 to December 31, can be picked.
        mWidget.state().edit().setMinimumDate(toCalendarDay(minDate)).setMaximumDate(toCalendarDay(maxDate)).commit();

        // Because the dialog cannot be cancelled, it closes only through its two buttons.
        builder.setCancelable(false);
        builder.setView(view);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Calendar calendar = Calendar.getInstance();
                Date curDate = new Date();

                calendar.setTime(curDate);
                // CalendarDay months run 0 to 11 like Calendar.MONTH, so they are compared
                // directly. For example, March gives getMonth() 2 against Calendar.MONTH 2.
                if (mCurrentCalendarDay.getYear() == calendar.get(Calendar.YEAR) && mCurrentCalendarDay.getMonth() == calendar.get(Calendar.MONTH) && mCurrentCalendarDay.getDay() == calendar.get(Calendar.DAY_OF_MONTH)) {
                    textViewTitle.setText("今日录像");
                } else {
                    textViewTitle.setText((mCurrentCalendarDay.getMonth() + 1) + "-" + mCurrentCalendarDay.getDay() + "录像");
                }

                Calendar tempDate = Calendar.getInstance();
                // This is the same day as mCurrentCalendarDay, because the date listener updates
                // that field on each selection.
                CalendarDay day = mWidget.getSelectedDate();

                tempDate.set(Calendar.YEAR, day.getYear());
                // Calendar months and CalendarDay months are both 0-based.
                tempDate.set(Calendar.MONTH, day.getMonth());
                tempDate.set(Calendar.DAY_OF_MONTH, day.getDay());

                // The record view's timeline moves to the picked day before that day's events
                // arrive.
                mCloudRecordView.setDate(tempDate.getTime());

                // The 0-based month is raised by one here. Month 2 (March), day 5 gives "-03-05" in
                // the query range.
                String startTime = String.format(Locale.getDefault(), "%04d-%02d-%02d", mCurrentCalendarDay.getYear(), mCurrentCalendarDay.getMonth() + 1, mCurrentCalendarDay.getDay()) + " 00:00:00";
                String stopTime = String.format(Locale.getDefault(), "%04d-%02d-%02d", mCurrentCalendarDay.getYear(), mCurrentCalendarDay.getMonth() + 1, mCurrentCalendarDay.getDay()) + " 23:59:59";

                // The reply reaches devEventCallback and replaces eventList, as the first query's
                // reply does.
                HTCloudUtil.queryEventByTime(DeviceActivity.mThis.mDevice.getDevdbid(), DeviceActivity.mThis.curChannel, 0, startTime, stopTime);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mDialog = builder.create();
        mDialog.show();
    }

    /**
     * LocalDate (months 1 to 12) to CalendarDay (months 0 to 11).
     */
    private static CalendarDay toCalendarDay(LocalDate date) {
        return CalendarDay.from(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
    }

    /**
     * Parses an event's videorecord JSON and asks for a URL for the first file whose filetype is
     * "snap". Only one request is made per event, and none when no entry is a snap. A missing
     * "filelist" or malformed JSON is caught, and nothing is requested.
     */
    private void snapUrlTrans(Integer dbid, String videorecord) {
        if (TextUtils.isEmpty(videorecord)) {
            return;
        }

        try {
            JSONObject object = new JSONObject(videorecord);
            JSONArray array = object.getJSONArray("filelist");

            int size = array.length();

            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = array.getJSONObject(i);

                if (jsonObject.has("filetype")) {
                    String type = jsonObject.getString("filetype");
                    if (type.equals("snap")) {
                        String filename = jsonObject.getString("filename");
                        HTCloudUtil.recordSnapUrlTrans(dbid, filename);

                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Can be called from any thread. The raw reply bytes are handed to the main-thread handler, so
     * parsing and view updates never run on the caller's thread.
     */
    public static void devEventCallback(byte[] info) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.what = MSG_WHAT_EVENT;
            message.obj = info;

            mHandler.sendMessage(message);
        }
    }

    /**
     * Same hand-off as devEventCallback, for replies that carry a snapshot URL.
     */
    public static void snapUrlCallback(byte[] info) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.what = MSG_WHAT_SNAP;
            message.obj = info;

            mHandler.sendMessage(message);
        }
    }

    class CloudRecordFragHandler extends Handler {

        @Override
        public void dispatchMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_WHAT_EVENT:{
                    // The bytes are decoded with the platform default charset.
                    String info = new String((byte[]) msg.obj);
                    LogUtil.i(TAG, "事件返回:" + info);

                    try {
                        JSONObject object = new JSONObject(info);
                        // A reply without "events" throws here, before the list is cleared, so the
                        // previously shown events stay in place.
                        JSONArray array = object.getJSONArray("events");

                        int size = array.length();
                        // The list is cleared on every reply, so a day without events shows none
                        // of the previous day's.
                        eventList.clear();

                        for (int i = 0; i < size; i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            Event event = new Event();

                            // Missing keys leave the defaults, 0 for numbers and null for strings.
                            // An event without dbid has dbid 0.
                            if (jsonObject.has("dbid"))
                                event.setDbid(jsonObject.getInt("dbid"));
                            if (jsonObject.has("devdbid"))
                                event.setDevdbid(jsonObject.getInt("devdbid"));
                            if (jsonObject.has("devtype"))
                                event.setDevtype(jsonObject.getInt("devtype"));
                            if (jsonObject.has("channel"))
                                event.setChannel(jsonObject.getInt("channel"));
                            if (jsonObject.has("eventdescri"))
                                event.setEventdescri(jsonObject.getString("eventdescri"));
                            if (jsonObject.has("eventtime"))
                                event.setEventtime(jsonObject.getString("eventtime"));
                            if (jsonObject.has("videorecord")) {
                                event.setVideorecord(jsonObject.getString("videorecord"));
                                // The snapshot request goes out while parsing. Its reply is
                                // matched against eventList later by dbid.
                                snapUrlTrans(event.getDbid(), event.getVideorecord());
                            }

                            eventList.add(event);
                        }

                        // Reached only when every entry parsed. If an entry fails partway, the
                        // list holds only the events parsed before it and the view is not given
                        // the new list.
                        mCloudRecordView.setEventList(eventList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case MSG_WHAT_SNAP: {
                    String info = new String((byte[]) msg.obj);
                    LogUtil.i(TAG, "抓拍地址:" + info);

                    try {
                        JSONObject object = new JSONObject(info);
                        // Without "dbid" the reply matches events whose dbid is 0. Without "url",
                        // url stays null.
                        int dbid = 0;
                        String url = null;

                        if (object.has("dbid")) {
                            dbid = object.getInt("dbid");
                        }
                        if (object.has("url")) {
                            url = object.getString("url");
                        }

                        // Every event with the matching dbid gets the URL and its own download
                        // thread, not just the first.
                        for (Event event : eventList) {
                            if (event.getDbid() == dbid) {
                                event.setSnapUrl(url);
                                // A final copy, because the anonymous Runnable can only capture
                                // effectively final locals.
                                final String finalUrl = url;

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // A null or malformed URL throws
                                            // MalformedURLException, which is an IOException and
                                            // is caught below. The thread then ends without a
                                            // bitmap.
                                            HttpURLConnection conn = (HttpURLConnection) new URL(finalUrl).openConnection();
                                            conn.setRequestMethod("GET");
                                            conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
                                            conn.setConnectTimeout(10000);

                                            // Only HTTP 200 is decoded. Any other status leaves
                                            // the event's bitmap unchanged and sends no redraw.
                                            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                                InputStream inputStream = conn.getInputStream();
                                                BitmapFactory.Options options = new BitmapFactory.Options();
                                                // inSampleSize 2 halves each dimension. For example,
                                                // a 1280x720 snapshot decodes to 640x360, a quarter
                                                // of the pixels.
                                                options.inSampleSize = 2;
                                                Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);

                                                // The bitmap is stored from this worker thread. The
                                                // redraw is sent as a message so that the view reads
                                                // it on the main thread. If decoding fails, null is
                                                // stored and the redraw is still sent.
                                                event.setBitmap(bitmap);
                                                Message updateMessage = mHandler.obtainMessage();
                                                updateMessage.what = MSG_WHAT_UPDATE_VIEW;

                                                mHandler.sendMessage(updateMessage);
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case MSG_WHAT_UPDATE_VIEW: {
                    // Redraws with the bitmaps stored so far. One such message follows each
                    // successful download.
                    mCloudRecordView.update();
                    break;
                }
            }
        }
    }

    /**
     * Holder for one event from an events reply. dbid identifies it for snapshot matching and for
     * replay. snapUrl and bitmap are filled in later by the snapshot reply and its download
     * thread.
     */
    public static class Event {
        private int dbid;
        private int devdbid;
        private int devtype;
        private int channel;
        private String eventdescri;
        private String eventtime;
        private String videorecord;
        private String snapUrl;     //截图URL
        private Bitmap bitmap;

        public int getDbid() {
            return dbid;
        }

        public void setDbid(int dbid) {
            this.dbid = dbid;
        }

        public int getDevdbid() {
            return devdbid;
        }

        public void setDevdbid(int devdbid) {
            this.devdbid = devdbid;
        }

        public int getDevtype() {
            return devtype;
        }

        public void setDevtype(int devtype) {
            this.devtype = devtype;
        }

        public int getChannel() {
            return channel;
        }

        public void setChannel(int channel) {
            this.channel = channel;
        }

        public String getEventdescri() {
            return eventdescri;
        }

        public void setEventdescri(String eventdescri) {
            this.eventdescri = eventdescri;
        }

        public String getEventtime() {
            return eventtime;
        }

        public void setEventtime(String eventtime) {
            this.eventtime = eventtime;
        }

        public String getVideorecord() {
            return videorecord;
        }

        public void setVideorecord(String videorecord) {
            this.videorecord = videorecord;
        }

        public String getSnapUrl() {
            return snapUrl;
        }

        public void setSnapUrl(String snapUrl) {
            this.snapUrl = snapUrl;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

}
