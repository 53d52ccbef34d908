/*
 * Draws one day as a vertical timeline with hour labels stacked upward from the bottom, recorded
 * segments drawn over the axis, and a horizontal selection line with its time shown beside it.
 * setDate sizes the view to the hours shown and setDevRecordList supplies the segments; both
 * redraw through dispatchDraw, which calls drawTimeLine. Dragging in onTouchEvent moves the
 * selection line and scrolls the content together, and on release the time under the line is
 * stored in mSelectedTime. A background MoveDetectorThread, started on touch-down, waits for the
 * release and for 300 ms after the press, then tells the listener whether that time falls inside a
 * segment.
 */
package com.belvolix.cloud.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import androidx.annotation.Nullable;

import com.belvolix.cloud.pojo.DevRecordResult;
import com.belvolix.cloud.utils.ContextUtil;
import com.belvolix.cloud.utils.DateUtils;
import com.belvolix.cloud.utils.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DeviceRecordView extends ViewGroup {
    private String TAG = DeviceRecordView.class.getSimpleName();
    private Canvas mCanvas;
    /**
     * 时间线左坐标
     **/
    private int mTimeTextLeft = ContextUtil.sp2px(getContext(), 24);
    /**
     * 录像线左坐标
     **/
    private int mRecordLineLeft = ContextUtil.sp2px(getContext(), 48);
    /**
     * 时间线画笔
     **/
    private Paint mNormalPaint;
    /**
     * 录像线画笔
     **/
    private Paint mRecordPaint;
    /**
     * 选中的时间Y坐标
     **/
    private float fSelectLineTop = 100;
    private Paint mSelectPaint;
    /**
     * fActionDownY and lastDownY both hold the finger Y of the previous event; the first drives
     * the selection line and the second the scroll, and each is reset to the current Y after use.
     */
    private float fActionDownY = 0;
    /**
     * 滑动
     **/
    private Scroller mScroller;
    /**
     * Scroll offsets at press and release; their difference becomes the distance handed to
     * mScroller on release.
     */
    private float mScrollStart;
    private float mScrollEnd;
    private float lastDownY;
    /**
     * Height in px: 60 dp per shown hour plus 100 px margins top and bottom; onMeasure always
     * reports this value.
     */
    private int mHeight;
    private Paint mTimeTextPaint;
    private Date mDate;
    /**
     * 当前录像列表
     **/
    private List<DevRecordResult> mDevRecordResultList = new ArrayList<>();
    private DeviceRecordListener mListener;
    private Paint mSelectTimePaint;
    /**
     * 每小时对应的dp高度
     **/
    private int nDisTimeNode = 60;
    /**
     * 选中时间
     **/
    private String mSelectedTime;
    /**
     * 开始touch时间
     **/
    private long mDownTime;
    /**
     * True while a MoveDetectorThread loop should run; onTouchEvent starts a new thread only when
     * this flag is false, and the thread clears it after reporting.
     */
    private boolean isMoveDetector = false;
    /**
     * 是否upview
     **/
    private boolean isUp = false;

    public DeviceRecordView(Context context) {
        super(context);
        init(context);
    }

    public DeviceRecordView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    private void setPaint(Paint paint, Paint.Align align, float textSize, int color) {
        paint.setAntiAlias(true);
        paint.setTextAlign(align);
        paint.setTextSize(textSize);
        paint.setColor(color);
    }

    private void init(Context context) {
        mDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mDate);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Until setDate is called the view shows today up to and including the current hour, e.g.
        // at 14:xx that is 15 × 60 dp plus 200 px.
        mHeight = ContextUtil.dip2px(context, (hour + 1) * nDisTimeNode)
                + 200;

        int select = context.getResources().getColor(android.R.color.holo_orange_dark);
        mScroller = new Scroller(context);
        /*时间线画笔*/
        mNormalPaint = new Paint();
        // The text size of 1 has no effect on drawLine; only the stroke width and colour matter
        // for the line paints.
        this.setPaint(mNormalPaint, Paint.Align.CENTER, 1, Color.LTGRAY);
        mNormalPaint.setStrokeWidth(8);
        /*录像线画笔*/
        mRecordPaint = new Paint();
        this.setPaint(mRecordPaint, Paint.Align.CENTER, 1, select);
        mRecordPaint.setStrokeWidth(8);
        /*选中线画笔*/
        mSelectPaint = new Paint();
        this.setPaint(mSelectPaint, Paint.Align.CENTER, 1, select);
        mSelectPaint.setStrokeWidth(8);

        mTimeTextPaint = new Paint();
        this.setPaint(mTimeTextPaint, Paint.Align.CENTER, ContextUtil.sp2px(getContext(), 12), Color.GRAY);

        mSelectTimePaint = new Paint();
        // 48 is used directly as pixels, unlike the sp-converted label size.
        this.setPaint(mSelectTimePaint, Paint.Align.CENTER, 48, select);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        mCanvas = canvas;
        // Drawn after the children, on a canvas already offset by the current scroll, so
        // everything here moves with scrollBy.
        drawTimeLine(getWidth(), getHeight(), canvas);
    }

    private void drawTimeLine(int width, int height, Canvas canvas) {
        /*时间轴*/
        canvas.drawLine(mRecordLineLeft, height, mRecordLineLeft, 0, mNormalPaint);
        Date date = new Date();
        int size = 24;
        // Today lays out only the hours up to the current one, matching the height from init and
        // setDate; other days get all 24.
        if (DateUtils.isSameDay(date, mDate)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            size = hours + 1;
        }
        //每小时画一个时间刻度,间隔 (height-200)/size
        float fTemp = (height - 200f) / size;
        for (int i = 0; i <= size; i++) {
            float fPosY = height - i * fTemp - 100;
            String time = DateUtils.timeStampToDate(DateUtils.getTimesMillis(0, i), "HH:mm");
            // i reaches 24 only when all 24 hours are shown; that topmost tick gets the fixed
            // label 23:59.
            if (i == 24) {
                canvas.drawText("23:59", mTimeTextLeft, fPosY, mTimeTextPaint);
            } else {
                canvas.drawText(time, mTimeTextLeft, fPosY, mTimeTextPaint);
            }
        }
        /*录像段*/
        size = mDevRecordResultList.size();
        for (int i = 0; i < size; i++) {
            DevRecordResult result = mDevRecordResultList.get(i);
            String starttime = result.getStarttime();
            String stoptime = result.getStoptime();
            Calendar calendar = Calendar.getInstance();
            int hour = 0, minute = 0, sec = 0;
            Date startDate = DateUtils.getDate(starttime);
            calendar.setTime(startDate);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
            sec = calendar.get(Calendar.SECOND);
            // A start on any day other than mDate is pinned to 00:00, the bottom of the axis.
            if (!DateUtils.isSameDay(startDate, mDate)) {
                hour = 0;
                minute = 0;
                sec = 0;
            }
            // Hours use the spacing fTemp, minutes one dp each and seconds a fraction of a pixel;
            // with height 1640, fTemp 60, 1 px per dp and a start of 09:30:00, fStartY = 1640 -
            // 540 - 100 - 30 = 970.
            float fStartY = height - hour * fTemp - 100
                    - ContextUtil.dip2px(getContext(), 1) * minute
                    - sec / 60F;
            calendar.setTime(DateUtils.getDate(stoptime));
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
            sec = calendar.get(Calendar.SECOND);
            // Segments that stop on a later day than mDate are drawn up to 24:00.
            if (!DateUtils.isSameDay(calendar.getTime(), mDate)) {
                hour = 24;
                minute = 0;
                sec = 0;
            }
            float fStopY = height - hour * fTemp - 100 - minute * ContextUtil.dip2px(getContext(), 1) - sec / 60F;
            canvas.drawLine(mRecordLineLeft, fStartY, mRecordLineLeft, fStopY, mRecordPaint);
        }
        /*选中线***/
        canvas.drawLine(mRecordLineLeft - 12, fSelectLineTop, width - 100, fSelectLineTop, mSelectPaint);
        // getTextFromY returns yyyy-MM-dd HH:mm:ss; split[1] keeps only the time part for display.
        String time = getTextFromY(height);
        String[] split = time.split(" ");
        time = split[1];
        canvas.drawText(time, mRecordLineLeft + ContextUtil.sp2px(getContext(), 48), fSelectLineTop - 16, mSelectTimePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Records the press point, the scroll position and the time from which
            // MoveDetectorThread counts 300 ms, and clears isUp so the thread waits for the
            // release.
            case MotionEvent.ACTION_DOWN:
                fActionDownY = event.getY();
                lastDownY = event.getY();
                mScrollStart = getScrollY();
                isUp = false;
                mDownTime = System.currentTimeMillis();
                if (!isMoveDetector) {
                    startMoveDetector();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Finger movement since the previous event, positive when dragging upward, which
                // moves the line down in content coordinates.
                float scrollY = fActionDownY - event.getY();
                fSelectLineTop += (int) scrollY;
                // The line is kept between 100 and getHeight() - 100, the same margins
                // drawTimeLine leaves around the hours.
                if (getHeight() - fSelectLineTop < 100) {
                    fSelectLineTop = getHeight() - 100;
                }
                if (fSelectLineTop < 100) {
                    fSelectLineTop = 100;
                }
                fActionDownY = event.getY();
                // 中止未完成的滚动
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                float moveY = event.getY();
                // Y equals scrollY unless clamped, so line and content shift by the same amount
                // and the line holds its spot on screen while the timeline moves under it.
                float Y = lastDownY - moveY;
                // 限制滚动范围
                if (getScrollY() < 0) {
                    // A negative scroll is pulled back to 0 and one past getHeight() - 200 back to
                    // that bound, judged from the scroll before this move.
                    Y = -getScrollY();
                } else if (getScrollY() > getHeight() - 200) {
                    Y = getHeight() - getScrollY() - 200;
                }
                // y轴滚动
                scrollBy(0, (int) Y);
                lastDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                isUp = true;
                // The time under the line is taken once at release; MoveDetectorThread and the tap
                // check below both read it.
                mSelectedTime = getTextFromY(getHeight());
                mScrollEnd = getScrollY();
                int dis = (int) (mScrollEnd - mScrollStart);
                // Starts mScroller over the distance scrolled during this gesture; computeScroll
                // only invalidates while it runs.
                mScroller.startScroll(0, getScrollY(), 0, dis);
                int x = (int) event.getX();
                int y = (int) event.getY();
                //点击 选中时间===x,y
                int sx = mRecordLineLeft + ContextUtil.sp2px(getContext(), 48);
                int sy = (int) (fSelectLineTop - 16);
                //点击 选中时间48==宽度     48=高度
                if (x >= sx - 24 && x < sx + 24 && y >= sy - 48 && y <= sy) {
                    LogUtil.d(TAG, "点击时间:" + x + "," + y + ";" + sx + "," + sy);
                    if (mListener != null) {
                        mListener.onSelectTimeClick(mSelectedTime);
                    }
                }
                break;
        }
        // Every action redraws, and returning true keeps the rest of the gesture coming to this
        // view.
        invalidate();
        return true;
    }

    /**
     * No children are placed; all content is drawn in dispatchDraw.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width follows the parent's spec, while height is always mHeight whatever the spec asks.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeight);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScroller.computeScrollOffset()) {
            invalidate();
        }
    }

    /**
     * 根据y返回时间
     */
    private String getTextFromY(int y) {
        // The distance from y, less the 100 px margin, up to the line is split into whole hours of
        // 60 dp, whole minutes of 1 dp, and seconds from the leftover; with y 1640, the line at
        // 1010 and 1 px per dp, 530 px gives 8 h and 50 min, so 08:50:00 on mDate's date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mDate);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = 0;
        int nTemp = ContextUtil.dip2px(getContext(), nDisTimeNode);
        float fTemp = y - fSelectLineTop - 100;
        float fMin = 0, fSec = 0;
        hour = (int) (fTemp / nTemp);
        fTemp = fTemp - (hour * nTemp);
        fMin = (int) (fTemp / ContextUtil.dip2px(getContext(), 1));
        fSec = (fTemp - (fMin * ContextUtil.dip2px(getContext(), 1))) * 60 / ContextUtil.dip2px(getContext(), 1);
        return String.format(Locale.getDefault(), "%04d-%02d-%02d %02d:%02d:%02d",
                year, month, day, hour, (int) fMin, (int) fSec);
    }

    private DevRecordResult getSelectRecord(String text) {
        // Plain string comparison, so it orders by time only when starttime and stoptime use the
        // same zero-padded yyyy-MM-dd HH:mm:ss layout as the text; both bounds are exclusive.
        for (DevRecordResult result : mDevRecordResultList) {
            if (text.compareTo(result.getStarttime()) > 0
                    && text.compareTo(result.getStoptime()) < 0) {
                return result;
            }
        }
        return null;
    }

    /**
     * 设置初始时间
     */
    public void setDate(Date date) {
        // Today shows hours up to the current one, any other date all 24; the new height goes out
        // through LinearLayout params so the parent lays the view out again, and the line returns
        // to the top margin.
        mDate = date;
        if (DateUtils.isSameDay(new Date(), mDate)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            int hour = calendar.get(Calendar.HOUR_OF_DAY) + 1;
            mHeight = ContextUtil.dip2px(getContext(), hour * nDisTimeNode) + 200;
        } else {
            int hour = 24;
            mHeight = ContextUtil.dip2px(getContext(), hour * nDisTimeNode) + 200;
        }
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mHeight));
        fSelectLineTop = 100;
        invalidate();
    }

    /**
     * 设置录像段
     */
    public void setDevRecordList(List<DevRecordResult> list) {
        // The list is kept by reference and must not be null, since drawTimeLine calls size() on
        // it.
        mDevRecordResultList = list;
        invalidate();
    }

    public void setDeviceRecordListener(DeviceRecordListener listener) {
        mListener = listener;
    }

    /**
     * 重置
     */
    public void resetSelectPosition() {
        fSelectLineTop = 100;
        scrollTo(0, 0);
        // The next draw pass draws the line at its new place.
        invalidate();
    }

    public void startMoveDetector() {
        isMoveDetector = true;
        // The flag is set before the thread starts, so further presses in onTouchEvent do not
        // start another.
        new MoveDetectorThread().start();
    }

    public void stopMoveDetector() {
        isMoveDetector = false;
    }

    public interface DeviceRecordListener {
        /**
         * 点击事件
         *
         * @param isExist      是否存在录像段
         * @param result       当前事件的录像段
         * @param currentTimer 当前的时间
         */
        void onDeviceRecordActionUp(boolean isExist, DevRecordResult result, String currentTimer);

        /**
         * 按下事件
         */
        void onDeviceRecordActionDown();

        /**
         * 点击选中时间事件
         */
        void onSelectTimeClick(String time);
    }

    class MoveDetectorThread extends Thread {
        @Override
        public void run() {
            // Polls every 50 ms; once 300 ms have passed since the last press, the finger is up
            // and a time is chosen, it reports once and clears the flag, which ends the loop. The
            // listener is called on this thread, not the UI thread.
            while (isMoveDetector) {
                try {
                    sleep(50);
                    long elapsed = System.currentTimeMillis() - mDownTime;
                    if (elapsed >= 300) {
                        //确保手指松开,要不会跟随手指滚动时间线==
                        if (mListener != null && mSelectedTime != null&&isUp) {
                            DevRecordResult selectResult = getSelectRecord(mSelectedTime);
                            if (selectResult != null) {
                                mListener.onDeviceRecordActionUp(true, selectResult, mSelectedTime);
                            } else {//未选择录像段
                                mListener.onDeviceRecordActionUp(false, null, mSelectedTime);
                            }
                            isMoveDetector = false;

                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only printed, and the loop goes on while the flag stays set.
                    e.printStackTrace();
                }
            }
        }
    }
}
