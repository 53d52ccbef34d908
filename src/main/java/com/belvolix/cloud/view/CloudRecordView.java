/*
 * Draws a vertical day timeline of cloud recordings and lets the user drag a horizontal selection
 * line over it to pick a moment. init and setDate size the view at 120 dp per shown hour plus 200
 * px of margin, covering the hours up to now for today or all 24 otherwise. setEventList supplies
 * Events whose videorecord JSON holds the video segments that drawTimeLine paints from
 * dispatchDraw. Touch handling moves the selection line and scrolls the content together, and on
 * lift getTextFromY turns the line's position into a date-time string. A MoveDetectorThread
 * started on touch down waits for that lift and then reports the matching segment through
 * CloudRecordListener, found by getSelectedEvent.
 */
package com.belvolix.cloud.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.belvolix.cloud.fragment.CloudRecordFragment.Event;
import com.belvolix.cloud.utils.ContextUtil;
import com.belvolix.cloud.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudRecordView extends ViewGroup {

    private static final String TAG = "CloudRecordView";
    /**
     * Started on lift in onTouchEvent; computeScroll reads it only to keep requesting redraws
     * while it runs.
     */
    private Scroller mScroller;

    private Paint mNormalPaint;
    private Paint mRecordPaint;
    private Paint mSelectPaint;
    private Paint mTimeTextPaint;
    private Paint mSelectTimePaint;
    private Paint mConnLinePaint;

    private Canvas mCanvas;
    /**
     * Height in px: 200 px of top and bottom margin plus 120 dp per shown hour, set by init and
     * setDate and returned by onMeasure whatever the height spec says.
     */
    private int mHeight;

    /**
     * Field initializers run after the super constructor, so getContext() already returns the
     * view's context here; hour labels are centred on the first x and the record line sits at the
     * second.
     */
    private int mTimeTextLeft = ContextUtil.sp2px(getContext(), 24);
    private int mRecordLineLeft = ContextUtil.sp2px(getContext(), 48);
    /**
     * Y of the selection line in content coordinates; onTouchEvent keeps it between 100 and height
     * minus 100, and setDate and resetSelectPosition put it back at 100.
     */
    private float fSelectLineTop = 100.0f;

    /**
     * Finger y at the previous event, used to move the selection line by each step's delta.
     */
    private float fActionDownY = 0;

    private Date mDate;

    private List<Event> mList = new ArrayList<>();

    /**
     * Separate copy of the previous finger y for the scroll step; the next two fields hold scrollY
     * at touch down and at lift.
     */
    private float lastDownY;
    private float mScrollStart;
    private float mScrollEnd;

    /**
     * Time of the last touch down; MoveDetectorThread waits until 300 ms have passed since it.
     */
    private long mDownTime;
    /**
     * Built by getTextFromY on lift as year-month-day hour:minute:second and read by
     * MoveDetectorThread.
     */
    private String mSelectedTime;
    private CloudRecordListener mListener;

    /**
     * Both flags are written on the UI thread and polled by MoveDetectorThread: the first keeps
     * the thread looping, the second marks that the finger has been lifted.
     */
    private boolean isMoveDetector = false;
    private boolean isUp = false;

    public CloudRecordView(Context context) {
        super(context);
        init(context);
    }

    public CloudRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    // Polls after the finger is lifted and reports the record under the selection line.
    class MoveDetectorThread extends Thread {
        @Override
        public void run() {
            // Polls every 50 ms until one report has been sent or stopMoveDetector clears the
            // flag.
            while (isMoveDetector) {
                try {
                    Thread.sleep(50);
                    long now = System.currentTimeMillis();
                    // Reports only after the lift and at least 300 ms after the touch down; a tap
                    // lifted after 100 ms is reported on the first poll at or past 300 ms.
                    if (now - mDownTime >= 300 && mListener != null && mSelectedTime != null && isUp) {
                        Object[] objects = getSelectedEvent(mSelectedTime);
                        if (objects != null) {
                            // The listener runs on this background thread, not the UI thread; the
                            // array holds event, filename, begin and end in that order.
                            mListener.onCloudRecordActionUp(true, (Event) objects[0], objects[1].toString(), objects[2].toString(), objects[3].toString());
                        } else {
                            mListener.onCloudRecordActionUp(false, null, null, null, null);
                        }
                        // Ends the loop after one report, so the next touch down starts a new
                        // thread.
                        isMoveDetector = false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * No children are positioned; everything is drawn by dispatchDraw.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first and the timeline over them.
        super.dispatchDraw(canvas);
        drawTimeLine(getWidth(), getHeight(), canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeight);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScroller.computeScrollOffset()) {
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Both copies of the finger y start here so the first move measures from the
                // touch-down point.
                fActionDownY = ev.getY();
                lastDownY = ev.getY();
                mScrollStart = getScrollY();
                isUp = false;
                mDownTime = System.currentTimeMillis();
                // A detector still flagged as running from an earlier touch is reused instead of
                // starting a second one.
                if (!isMoveDetector) {
                    startMoveDetector();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // dy is positive when the finger moves up; adding it to the line and scrolling by
                // the same amount keeps the line at one screen position while the timeline slides
                // under it, as long as neither clamp applies.
                float dy = fActionDownY - ev.getY();

                fSelectLineTop += (int) dy;
                // Keeps the line between the top hour label at 100 and the hour-0 label at height
                // minus 100.
                if (fSelectLineTop > getHeight() - 100) {
                    fSelectLineTop = getHeight() - 100;
                }
                if (fSelectLineTop < 100) {
                    fSelectLineTop = 100;
                }

                fActionDownY = ev.getY();

                // Stops a scroll started by the previous lift before dragging again.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                float sy = ev.getY();
                float syT = lastDownY - sy;
                // The clamps test scrollY from before this step: once it is below 0 or past height
                // minus 200, the step is replaced by one that brings it back to that bound, so it
                // can overshoot by at most one move.
                if (getScrollY() < 0) {
                    syT = -getScrollY();
                } else if (getScrollY() > getHeight() - 200) {
                    syT = getHeight() - getScrollY() - 200;
                }
                scrollBy(0, (int) syT);
                lastDownY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                isUp = true;
                // Reads the time under the selection line at its final position; the detector
                // thread picks up this string once isUp is set.
                mSelectedTime = getTextFromY(getHeight());
                mScrollEnd = getScrollY();
                // startScroll runs from the current scrollY by the distance already dragged during
                // this touch.
                int delta = (int) (mScrollEnd - mScrollStart);
                mScroller.startScroll(0, getScrollY(), 0, delta);
                break;

        }
        // Every event redraws and is consumed, so later moves and the lift reach this view.
        invalidate();
        return true;
    }

    private void setPaint(Paint paint, Paint.Align align, float textSize, int color) {
        paint.setAntiAlias(true);
        paint.setTextAlign(align);
        paint.setTextSize(textSize);
        paint.setColor(color);
    }

    /**
     * Sizes the view for today up to the current hour; setDate resizes it for another day. Example
     * at density 1 at 14 o'clock: 200 + 120 × 15 = 2000 px.
     */
    private void init(Context context) {
        mDate = new Date();


        Calendar cal = Calendar.getInstance();
        cal.setTime(mDate);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        mHeight = 200 + ContextUtil.dip2px(context, 120 * ((hour + 1)));

        int time_color = context.getResources().getColor(android.R.color.holo_orange_dark);

        mScroller = new Scroller(context);

        mNormalPaint = new Paint();
        // setPaint always sets a text size; for the line paints only the stroke width shows.
        setPaint(mNormalPaint, Paint.Align.CENTER, 1f, Color.LTGRAY);
        mNormalPaint.setStrokeWidth(8);

        mRecordPaint = new Paint();
        setPaint(mRecordPaint, Paint.Align.CENTER, 1f, time_color);
        mRecordPaint.setStrokeWidth(8);

        mSelectPaint = new Paint();
        setPaint(mSelectPaint, Paint.Align.CENTER, 1f, time_color);
        mSelectPaint.setStrokeWidth(8);

        mTimeTextPaint = new Paint();
        setPaint(mTimeTextPaint, Paint.Align.CENTER, ContextUtil.sp2px(getContext(), 12), Color.GRAY);

        mSelectTimePaint = new Paint();
        setPaint(mSelectTimePaint, Paint.Align.CENTER, 48, time_color);

        mConnLinePaint = new Paint();
        setPaint(mConnLinePaint, Paint.Align.CENTER, 1f, Color.LTGRAY);
        mConnLinePaint.setStrokeWidth(2);
    }

    private void drawTimeLine(int fWidth, int fHeight, Canvas canvas) {
        // Gray base line over the whole height; recorded segments are drawn over it in orange.
        canvas.drawLine(mRecordLineLeft, fHeight, mRecordLineLeft, 0, mNormalPaint);

        Date now = new Date();
        // Past days show 24 hours; today shows up to the current hour plus one, matching mHeight.
        int fixed_hour = 24;
        if (DateUtils.isSameDay(now, mDate)) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(now);
            fixed_hour = cal.get(Calendar.HOUR_OF_DAY) + 1;
        }
        // Pixels per hour between the hour-0 label at fHeight minus 100 and the top label at 100.
        // Example: fHeight 3080 with 24 hours gives 120.
        float fOffset_y = fHeight - 200;
        fOffset_y = fOffset_y / fixed_hour;

        for (int index = 0; index <= fixed_hour; index++) {
            // Hour 0 is at the bottom and later hours rise toward the top.
            float fHourLabelTop = fHeight - index * fOffset_y - 100;
            String HourText = DateUtils.timeStampToDate(DateUtils.getTimesMillis(0, index), "HH:mm");
            // The last label of a full day is written as 23:59 instead of the formatted value.
            if (index == 24) {
                canvas.drawText("23:59", mTimeTextLeft, fHourLabelTop, mTimeTextPaint);
            } else {
                canvas.drawText(HourText, mTimeTextLeft, fHourLabelTop, mTimeTextPaint);
            }
        }
        // The selection line starts 12 px left of the record line and stops 100 px from the right
        // edge.
        canvas.drawLine(mRecordLineLeft - 12, fSelectLineTop, fWidth - 100, fSelectLineTop, mSelectPaint);

        int events = mList.size();
        for (int i = 0; i < events; i++) {
            Event event = mList.get(i);
            String videorecord = event.getVideorecord();
            if (!TextUtils.isEmpty(videorecord)) {
                try {
                    JSONObject filelist = new JSONObject(videorecord);
                    // Each videorecord is a JSON object whose filelist array holds the files; a
                    // parse error skips the rest of that event only.
                    JSONArray fileArray = filelist.getJSONArray("filelist");
                    int len = fileArray.length();
                    for (int index = 0; index < len; index++) {
                        JSONObject item;
                        item = fileArray.getJSONObject(index);

                        // Only entries typed video that carry both times are drawn.
                        if (item.has("filetype") && item.getString("filetype").equals("video")) {

                            if (item.has("BeginTime") && item.has("EndTime")) {
                                String BeginTime = item.getString("BeginTime");
                                String EndTime = item.getString("EndTime");
                                Calendar cal = Calendar.getInstance();

                                Date beginDate = DateUtils.getDateFormat1(BeginTime);
                                cal.setTime(beginDate);
                                int hBegin = cal.get(Calendar.HOUR_OF_DAY);
                                int mBegin = cal.get(Calendar.MINUTE);
                                int sBegin = cal.get(Calendar.SECOND);
                                // A recording that began on an earlier day is drawn from 00:00:00
                                // of the shown day, and one that ends on a later day up to 24:00.
                                if (!DateUtils.isSameDay(beginDate, mDate)) {
                                    hBegin = 0;
                                    mBegin = 0;
                                    sBegin = 0;
                                }

                                //画下半部分线
                                float hByPxBgein = fHeight - hBegin * fOffset_y - 100;
                                // A minute takes 2 dp, so 60 minutes fill a 120 dp hour, and each
                                // second moves a further 1/60 px. Example at density 1 with 120 px
                                // per hour and fHeight 3080: 02:30:30 gives 3080 − 240 − 100 − 60
                                // − 0.5 = 2679.5.
                                hByPxBgein -= ContextUtil.dip2px(getContext(), 2.0f) * mBegin;
                                float sByPxBegin = (sBegin / 60.0f);
                                hByPxBgein -= sByPxBegin;
                                //画上半部分线

                                cal.setTime(DateUtils.getDateFormat1(EndTime));
                                int hEnd = cal.get(Calendar.HOUR_OF_DAY);
                                int mEnd = cal.get(Calendar.MINUTE);
                                int sEnd = cal.get(Calendar.SECOND);
                                // An end on another day is placed at hour 24, the top of a full
                                // day.
                                if (!DateUtils.isSameDay(cal.getTime(), mDate)) {
                                    hEnd = 24;
                                    mEnd = 0;
                                    sEnd = 0;
                                }
                                float hByPxEnd = fHeight - hEnd * fOffset_y - 100;
                                hByPxEnd -= ContextUtil.dip2px(getContext(), 2.0f) * mEnd;
                                float sByPxEnd = (sEnd / 60.0f);
                                hByPxEnd -= sByPxEnd;
                                // Smaller y is later, so the segment runs upward from begin to
                                // end.
                                canvas.drawLine(mRecordLineLeft, hByPxBgein, mRecordLineLeft, hByPxEnd, mRecordPaint);
                                if (event.getBitmap() != null) {
                                    // The thumbnail sits 100 px right of the record line with its
                                    // top at the segment's start, joined to it by a thin gray
                                    // line.
                                    canvas.drawBitmap(event.getBitmap(), mRecordLineLeft + 100, hByPxBgein, null);
                                    canvas.drawLine(mRecordLineLeft, hByPxBgein, mRecordLineLeft + 100, hByPxBgein, mConnLinePaint);

                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The list is kept by reference, so changes to it show on the next redraw and in
     * getSelectedEvent.
     */
    public void setEventList(List<Event> list) {
        mList = list;
        invalidate();
    }

    public void setCloudRecordListener(CloudRecordListener listener) {
        mListener = listener;
    }

    public void update() {
        invalidate();
    }

    /**
     * Returns the first video file, in list and filelist order, whose begin and end enclose time
     * inclusively, as {event, filename, beginTime, endTime}, or null. Unlike drawing, it compares
     * the unclamped times, so a file crossing midnight still matches.
     */
    private Object[] getSelectedEvent(String time) {
        int events = mList.size();
        for (int i = 0; i < events; i++) {
            Event mCurSelectEvent = mList.get(i);
            String videorecord = mCurSelectEvent.getVideorecord();
            if (!TextUtils.isEmpty(videorecord)) {
                try {
                    JSONObject filelist = new JSONObject(videorecord);
                    JSONArray filelistArray = filelist.getJSONArray("filelist");
                    int len = filelistArray.length();
                    for (int j = 0; j < len; j++) {
                        JSONObject fileObj = filelistArray.getJSONObject(j);
                        if (fileObj.has("filetype") && fileObj.getString("filetype").equals("video")) {
                            // filename is read with getString before the time check; a missing one
                            // throws and ends the search within that event.
                            String filename = fileObj.getString("filename");
                            if (fileObj.has("BeginTime") && fileObj.has("EndTime")) {
                                String beginTime = fileObj.getString("BeginTime");
                                String endTime = fileObj.getString("EndTime");
                                Date selDate = DateUtils.getDate(time);
                                Date BeginDate = DateUtils.getDateFormat1(beginTime);
                                Date EndDate = DateUtils.getDateFormat1(endTime);
                                if (selDate.compareTo(BeginDate) >= 0 && selDate.compareTo(EndDate) <= 0) {
                                    return new Object[]{mCurSelectEvent, filename, beginTime, endTime};
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Turns the selection line's y into a time on mDate using a fixed 120 dp per hour, not
     * drawTimeLine's fOffset_y.
     */
    private String getTextFromY(int fHeight) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(mDate);
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DAY_OF_MONTH);

        int fOffset_y = ContextUtil.dip2px(getContext(), 120);
        // Distance of the line above the hour-0 label.
        float fSelY = (fHeight - fSelectLineTop - 100);
        int h = (int) (fSelY / fOffset_y);
        float s = (fSelY - fOffset_y * h);
        // Minutes are read at 2 dp each and the remainder scaled to seconds. Example at density 1:
        // fSelY 250 gives h 2, s 10, minutes 5, seconds 0, so "HH:mm:ss" is 02:05:00.
        int mStamp = (int) (s / ContextUtil.dip2px(getContext(), 2));

        float m_sStamp = s - ContextUtil.dip2px(getContext(), 2) * mStamp;
        int sStamp = (int) (m_sStamp * 60 / ContextUtil.dip2px(getContext(), 2));
        // Combines the day of mDate with the derived hour, minute and second.
        return String.format(Locale.getDefault(), "%04d-%02d-%02d %02d:%02d:%02d", y, m, d, h, mStamp, sStamp);
    }

    /**
     * Switches the shown day: today spans up to the current hour plus one, other days 24 hours,
     * which is 200 + 2880 px at density 1.
     */
    public void setDate(Date date) {
        mDate = date;
        Date now = new Date();
        if (DateUtils.isSameDay(now, mDate)) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(now);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            mHeight = 200 + ContextUtil.dip2px(getContext(), 120 * ((hour + 1)));
        } else {
            int hour = 24;
            mHeight = 200 + ContextUtil.dip2px(getContext(), 120 * hour);
        }
        // The new height reaches the parent as full-width LinearLayout parameters.
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mHeight));
        // The selection line returns to the top margin while scrollY is kept; resetSelectPosition
        // resets both.
        fSelectLineTop = 100;
        invalidate();
    }

    /**
     * Moves the line back to the top margin and scrolls to the start of the content.
     */
    public void resetSelectPosition() {
        fSelectLineTop = 100;
        scrollTo(0, 0);
        if (mCanvas != null) {
            mCanvas.drawLine(mRecordLineLeft - 12, fSelectLineTop, getWidth() - 100, fSelectLineTop, mSelectPaint);
        }
        invalidate();
    }

    /**
     * Each call starts a new thread; onTouchEvent calls it only when none is flagged as running.
     */
    public void startMoveDetector() {
        isMoveDetector = true;
        new MoveDetectorThread().start();
    }

    /**
     * Clears the flag; the thread exits after its current 50 ms sleep.
     */
    public void stopMoveDetector() {
        isMoveDetector = false;
    }

    /**
     * isSelected is false when nothing lies under the line, and the other arguments are then null.
     */
    public interface CloudRecordListener {
        void onCloudRecordActionUp(boolean isSelected, Event event, String filename, String beginTime, String endTime);
    }
}
