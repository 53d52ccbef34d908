/*
 * Draws one month and turns taps back into days. setSelectDate and setFestivalData fill two maps
 * keyed by padded "yyyy-MM-dd" strings, and onDraw walks the days of mCalendar's month, placing
 * each in a cell from getFirstDayOffset and looking it up in both maps with the same key. Touches
 * go through the GestureDetector to onDayTap or onDayLongPress, which use getDayAt, the inverse of
 * the drawing layout, to find the day. Cell sizes stay 0 until onSizeChanged has run, and until
 * then nothing is drawn and no touch maps to a day.
 */
package com.belvolix.cloud.utils.Calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.belvolix.cloud.R;
import com.belvolix.cloud.pojo.CustomDefendDaysResult;
import com.belvolix.cloud.pojo.Festival;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Month calendar drawn on a canvas: a weekday header (Sunday first) and a 7-column grid of the
 * shown month. Selected custom days are filled with the colour of their type (1 overtime,
 * 2 take-off), holidays show their name, today is ringed and the last tapped day is shaded.
 * <p>
 * A tap reports the day through OnDataClickListener; when date changing is on, it also selects
 * or deselects the day (with the current day type) and reports that through OnDateChangeListener.
 * A long press reports the day through OnDataClickListener.onDataLongPress. Months are 0-based,
 * as in java.util.Calendar.
 */
public class CalendarView extends View {

    /**
     * Six rows cover the worst case: a 31-day month starting on Saturday has offset 6, so its last
     * day is cell 36, in row 36 / 7 = 5.
     */
    private static final int ROWS = 6;
    private static final int COLUMNS = 7;

    private static final int COLOR_TEXT = Color.parseColor("#333333");
    private static final int COLOR_WEEKEND = Color.parseColor("#D35400");
    private static final int COLOR_HEADER = Color.parseColor("#7F8C8D");
    private static final int COLOR_OVERTIME = Color.parseColor("#E67E22");
    private static final int COLOR_TAKEOFF = Color.parseColor("#1976D2");
    /**
     * Fill for a stored type other than 1 or 2, such as 0.
     */
    private static final int COLOR_OTHER_TYPE = Color.parseColor("#7F8C8D");
    private static final int COLOR_TODAY = Color.parseColor("#E67E22");
    private static final int COLOR_CLICKED = Color.parseColor("#E0E0E0");
    private static final int COLOR_FESTIVAL = Color.parseColor("#E74C3C");

    /**
     * First day of the shown month.
     */
    private final Calendar mCalendar = Calendar.getInstance();
    /**
     * Selected days, "yyyy-MM-dd" to day type.
     */
    private final Map<String, Integer> mSelectedDays = new HashMap<>();
    /**
     * Holidays by "yyyy-MM-dd".
     */
    private final Map<String, Festival> mFestivals = new HashMap<>();
    /**
     * Key of the last tapped or long-pressed day. It survives month changes and setSelectDate, so
     * it is shaded again whenever its month is shown.
     */
    private String mClickedDay;
    /**
     * Type used by taps until setDayType is called.
     */
    private int mDayType = 1;
    private boolean mChangeDateStatus = false;

    private OnDateChangeListener mOnDateChangeListener;
    private OnDataClickListener mOnDataClickListener;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSmallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    /**
     * One character per column, Sunday first; onDraw uses at most seven, and a shorter string
     * leaves the last columns unlabelled.
     */
    private String mWeekDays;
    private GestureDetector mGestureDetector;

    /**
     * 0 until onSizeChanged runs; onDraw and getDayAt both return early while it is 0.
     */
    private float mCellWidth;
    private float mCellHeight;
    private float mHeaderHeight;

    public CalendarView(Context context) {
        super(context);
        init(context);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Text sizes use scaledDensity so they follow the user's font scale; the ring stroke uses
        // plain density.
        float density = getResources().getDisplayMetrics().density;
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        mWeekDays = context.getString(R.string.calendar_week_days);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(15 * scaledDensity);
        mSmallTextPaint.setTextAlign(Paint.Align.CENTER);
        mSmallTextPaint.setTextSize(9 * scaledDensity);
        mFillPaint.setStyle(Paint.Style.FILL);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(1.5f * density);
        mRingPaint.setColor(COLOR_TODAY);
        // The current month is shown until setCalendar or month navigation changes it.
        setFirstDayOfMonth(Calendar.getInstance());
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true on down is what makes the detector receive the rest of the gesture;
            // returning false would mean no tap or long press is ever reported.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Not called for a press that already became a long press, so holding a day never
                // also toggles it.
                onDayTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                onDayLongPress(e.getX(), e.getY());
            }
        });
    }

    // ------------------------------------------------------------------ public API

    /**
     * Whether a tap selects/deselects the day (true) or only reports it (false).
     */
    public void setChangeDateStatus(boolean changeDateStatus) {
        this.mChangeDateStatus = changeDateStatus;
    }

    /**
     * Type given to days selected from now on: 1 overtime, 2 take-off.
     */
    public void setDayType(int dayType) {
        // Days already selected keep their type; only later taps use this one.
        this.mDayType = dayType;
    }

    public void setOnDateChangeListener(OnDateChangeListener listener) {
        this.mOnDateChangeListener = listener;
    }

    public void setOnDataClickListener(OnDataClickListener listener) {
        this.mOnDataClickListener = listener;
    }

    public void nextMonth() {
        // mCalendar is always on day 1, so adding a month never clamps a day (as 31 January + 1
        // month would).
        mCalendar.add(Calendar.MONTH, 1);
        invalidate();
    }

    public void lastMonth() {
        mCalendar.add(Calendar.MONTH, -1);
        invalidate();
    }

    /**
     * Shows the month of the given date.
     */
    public void setCalendar(Calendar calendar) {
        // Only the year and month of the argument are read; the argument itself is not kept.
        setFirstDayOfMonth(calendar);
        invalidate();
    }

    public int getYear() {
        return mCalendar.get(Calendar.YEAR);
    }

    /**
     * 0-based month, as in java.util.Calendar.
     */
    public int getMonth() {
        return mCalendar.get(Calendar.MONTH);
    }

    /**
     * Replaces the selected days with the given stored days (date and type). Entries whose date
     * cannot be read are skipped.
     */
    public void setSelectDate(List<CustomDefendDaysResult.CustomDefendDay> days) {
        // Also drops any days toggled by taps since the last call.
        mSelectedDays.clear();
        if (days != null) {
            for (CustomDefendDaysResult.CustomDefendDay day : days) {
                // Normalizing lets "2024-1-5" and "2024-01-05" both match the key createKey builds
                // in onDraw; with duplicate dates the last entry wins.
                String key = normalize(day.getCustomDay());
                if (key != null) {
                    mSelectedDays.put(key, day.getType());
                }
            }
        }
        invalidate();
    }

    /**
     * Replaces the holidays shown.
     */
    public void setFestivalData(List<Festival> festivals) {
        mFestivals.clear();
        if (festivals != null) {
            for (Festival festival : festivals) {
                // Same normalization as the selected days, so both maps are looked up with one
                // key.
                String key = normalize(festival.getDateday());
                if (key != null) {
                    mFestivals.put(key, festival);
                }
            }
        }
        invalidate();
    }

    // ------------------------------------------------------------------ measuring and drawing

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With no width limit from the parent, falls back to 320 dp.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || width == 0) {
            width = (int) (320 * getResources().getDisplayMetrics().density);
        }
        float cell = (float) (width - getPaddingLeft() - getPaddingRight()) / COLUMNS;
        // Header at 0.6 of a cell plus six rows at 0.9 of a cell; for width 700 with no padding,
        // cell 100 gives 60 + 540 = 600.
        int desiredHeight = (int) (cell * 0.6f + cell * 0.9f * ROWS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rows are sized from the actual height, not from the 0.9 ratio in onMeasure, so a height
        // forced by the parent stretches them; for h = 600 a row is 600 / 6.6 ≈ 90.9 and the
        // header ≈ 54.5.
        float contentWidth = w - getPaddingLeft() - getPaddingRight();
        float contentHeight = h - getPaddingTop() - getPaddingBottom();
        mCellWidth = contentWidth / COLUMNS;
        // The header takes 0.6 of a day row's height.
        mCellHeight = contentHeight / (ROWS + 0.6f);
        mHeaderHeight = mCellHeight * 0.6f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCellWidth <= 0 || mCellHeight <= 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();

        // Weekday header
        mTextPaint.setColor(COLOR_HEADER);
        // ascent is negative, so taking half of (ascent + descent) off the centre line centres the
        // glyphs vertically.
        float headerBaseline = top + mHeaderHeight / 2 - (mTextPaint.ascent() + mTextPaint.descent()) / 2;
        for (int col = 0; col < COLUMNS && col < mWeekDays.length(); col++) {
            canvas.drawText(String.valueOf(mWeekDays.charAt(col)), left + mCellWidth * (col + 0.5f),
                    headerBaseline, mTextPaint);
        }

        int year = getYear();
        int month = getMonth();
        // Cells before day 1 stay blank; the same offset is used by getDayAt.
        int offset = getFirstDayOffset();
        int daysInMonth = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Read from the clock on each draw, so the ring moves after midnight at the next redraw.
        String today = createKey(Calendar.getInstance());
        // 0.45 of the smaller cell side keeps the circle inside its cell.
        float radius = Math.min(mCellWidth, mCellHeight) * 0.45f;

        for (int day = 1; day <= daysInMonth; day++) {
            // For a month starting on Wednesday (offset 3), day 10 has index 12: row 1, column 5.
            int index = offset + day - 1;
            int row = index / COLUMNS;
            int col = index % COLUMNS;
            float cx = left + mCellWidth * (col + 0.5f);
            float cy = top + mHeaderHeight + mCellHeight * (row + 0.5f);
            String key = createKey(year, month, day);
            Integer type = mSelectedDays.get(key);
            Festival festival = mFestivals.get(key);

            // The shade is painted first so the type circle or today ring is drawn over it.
            if (key.equals(mClickedDay)) {
                mFillPaint.setColor(COLOR_CLICKED);
                mRect.set(cx - mCellWidth / 2 + 2, cy - mCellHeight / 2 + 2,
                        cx + mCellWidth / 2 - 2, cy + mCellHeight / 2 - 2);
                canvas.drawRoundRect(mRect, 6, 6, mFillPaint);
            }
            // A selected today shows only its fill; the ring is drawn only when the day has no
            // type.
            if (type != null) {
                mFillPaint.setColor(getTypeColor(type));
                canvas.drawCircle(cx, cy, radius, mFillPaint);
            } else if (key.equals(today)) {
                canvas.drawCircle(cx, cy, radius, mRingPaint);
            }

            // Day number, a little above the centre to leave room for the label below it.
            int textColor;
            if (type != null) {
                textColor = Color.WHITE;
            } else if (col == 0 || col == COLUMNS - 1) {
                textColor = COLOR_WEEKEND;
            } else {
                textColor = COLOR_TEXT;
            }
            mTextPaint.setColor(textColor);
            // Raised by 0.2 of the radius so the label below still fits inside the circle.
            float numberBaseline = cy - (mTextPaint.ascent() + mTextPaint.descent()) / 2 - radius * 0.2f;
            canvas.drawText(String.valueOf(day), cx, numberBaseline, mTextPaint);

            // Label: the holiday's name, else the type of a selected day.
            String label = null;
            int labelColor = COLOR_FESTIVAL;
            if (festival != null) {
                // A holiday without a name falls back to its remark.
                label = festival.getHoliday() != null ? festival.getHoliday() : festival.getRemark();
            }
            // A holiday label takes precedence over the day-type label.
            if (label == null && type != null) {
                label = getTypeLabel(type);
            }
            // Any label on a filled circle is white, including a holiday name.
            if (type != null) {
                labelColor = Color.WHITE;
            }
            if (label != null && label.length() > 0) {
                // Cut to three UTF-16 characters to fit the cell width.
                if (label.length() > 3) {
                    label = label.substring(0, 3);
                }
                mSmallTextPaint.setColor(labelColor);
                canvas.drawText(label, cx, numberBaseline + mSmallTextPaint.getTextSize() + radius * 0.1f,
                        mSmallTextPaint);
            }
        }
    }

    // ------------------------------------------------------------------ touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled or non-clickable view gets default touch handling, so no day is tapped or
        // reported.
        if (!isEnabled() || !isClickable()) {
            return super.onTouchEvent(event);
        }
        return mGestureDetector.onTouchEvent(event);
    }

    private void onDayTap(float x, float y) {
        int day = getDayAt(x, y);
        if (day <= 0) {
            return;
        }
        // Runs any OnClickListener and the accessibility click event before the day handling
        // below.
        performClick();
        int year = getYear();
        int month = getMonth();
        String key = createKey(year, month, day);
        // Set even when date changing is off, so a plain tap also moves the shade.
        mClickedDay = key;
        if (mChangeDateStatus) {
            boolean isSelected;
            // A selected day is removed whatever its type; mDayType only decides the type of a
            // newly added day.
            if (mSelectedDays.containsKey(key)) {
                mSelectedDays.remove(key);
                isSelected = false;
            } else {
                mSelectedDays.put(key, mDayType);
                isSelected = true;
            }
            // The change listener runs before onDataClick, so the click handler already sees the
            // updated selection.
            if (mOnDateChangeListener != null) {
                mOnDateChangeListener.onSelectedDayChange(this, isSelected, year, month, day);
            }
        }
        if (mOnDataClickListener != null) {
            mOnDataClickListener.onDataClick(this, year, month, day);
        }
        invalidate();
    }

    /**
     * A long press only shades and reports the day; it never changes the selection.
     */
    private void onDayLongPress(float x, float y) {
        int day = getDayAt(x, y);
        if (day <= 0) {
            return;
        }
        int year = getYear();
        int month = getMonth();
        mClickedDay = createKey(year, month, day);
        if (mOnDataClickListener != null) {
            mOnDataClickListener.onDataLongPress(this, year, month, day);
        }
        invalidate();
    }

    /**
     * Day of the shown month under the point, or 0 for the header and empty cells.
     */
    private int getDayAt(float x, float y) {
        if (mCellWidth <= 0 || mCellHeight <= 0) {
            return 0;
        }
        float gridX = x - getPaddingLeft();
        // The header strip is taken off first, so a touch there gives a negative gridY and maps to
        // no day.
        float gridY = y - getPaddingTop() - mHeaderHeight;
        if (gridX < 0 || gridY < 0) {
            return 0;
        }
        int col = (int) (gridX / mCellWidth);
        int row = (int) (gridY / mCellHeight);
        // Touches in the right or bottom padding fall outside the grid.
        if (col >= COLUMNS || row >= ROWS) {
            return 0;
        }
        // Inverse of the layout in onDraw: with offset 3, row 1, column 5 gives 7 + 5 - 3 + 1 =
        // 10.
        int day = row * COLUMNS + col - getFirstDayOffset() + 1;
        if (day < 1 || day > mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return 0;
        }
        return day;
    }

    // ------------------------------------------------------------------ helpers

    private void setFirstDayOfMonth(Calendar calendar) {
        // clear() zeroes the time fields, so mCalendar is exactly day 1 with no hour or minute
        // left over from the argument.
        mCalendar.clear();
        mCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
    }

    /**
     * Number of empty cells before day 1 (0 when the month starts on a Sunday).
     */
    private int getFirstDayOffset() {
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so the offset is 0 to 6; a Wednesday
        // (4) gives 3.
        return mCalendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    private static int getTypeColor(int type) {
        if (type == 1) {
            return COLOR_OVERTIME;
        } else if (type == 2) {
            return COLOR_TAKEOFF;
        }
        return COLOR_OTHER_TYPE;
    }

    private String getTypeLabel(int type) {
        if (type == 1) {
            return getContext().getString(R.string.calendar_overtime);
        } else if (type == 2) {
            return getContext().getString(R.string.calendar_takeoff);
        }
        return null;
    }

    private static String createKey(int year, int month, int day) {
        // Month + 1 turns Calendar's 0-based month into the 1-based month of the key; Locale.US
        // keeps the digits ASCII.
        return String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
    }

    private static String createKey(Calendar calendar) {
        return createKey(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * "yyyy-MM-dd" (also unpadded forms such as "2024-1-5") to the padded key; null if unreadable.
     */
    private static String normalize(String date) {
        if (date == null) {
            return null;
        }
        try {
            // parse reads from the start of the string and ignores trailing text, so "2024-01-05
            // 10:00:00" gives the same key as "2024-01-05"; unpadded fields also parse.
            Date parsed = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date.trim());
            if (parsed == null) {
                return null;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parsed);
            // Formatting the parsed date again through createKey produces the padded form used by
            // both maps.
            return createKey(calendar);
        } catch (ParseException e) {
            return null;
        }
    }

    public interface OnDateChangeListener {
        /**
         * A tap selected (isSelected) or deselected a day; month is 0-based.
         */
        void onSelectedDayChange(@NonNull CalendarView view, boolean isSelected, int year, int month, int dayOfMonth);
    }

    public interface OnDataClickListener {
        /**
         * Called on each tap on a day, after any selection change; month is 0-based.
         */
        void onDataClick(@NonNull CalendarView view, int year, int month, int dayOfMonth);

        /**
         * Called on a long press on a day, after that day becomes the shaded one.
         */
        void onDataLongPress(@NonNull CalendarView view, int year, int month, int dayOfMonth);
    }
}
