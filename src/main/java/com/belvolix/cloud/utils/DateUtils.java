package com.belvolix.cloud.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date parsing and formatting in local time. The server uses "yyyy-MM-dd HH:mm:ss" for record
 * lists and "yyyyMMddHHmmss" for playback times; those are read and written with Locale.US digits.
 * SimpleDateFormat is not thread-safe, so each call makes its own.
 */
public class DateUtils {
    private static final String TAG = DateUtils.class.getSimpleName();

    private static final String FORMAT_DEFAULT = "yyyy-MM-dd HH:mm:ss";
    private static final String FORMAT_1 = "yyyyMMddHHmmss";

    /**
     * Parses "yyyy-MM-dd HH:mm:ss"; null if str is null or does not match.
     */
    public static Date getDate(String str) {
        return parse(str, FORMAT_DEFAULT);
    }

    /**
     * Parses "yyyyMMddHHmmss"; null if str is null or does not match.
     */
    public static Date getDateFormat1(String str) {
        return parse(str, FORMAT_1);
    }

    /**
     * Formats date as "yyyyMMddHHmmss".
     */
    public static String getStringDateFormat1(Date date) {
        return new SimpleDateFormat(FORMAT_1, Locale.US).format(date);
    }

    private static Date parse(String str, String pattern) {
        if (str == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(str);
        } catch (ParseException e) {
            LogUtil.e(TAG, "parse \"" + str + "\" as " + pattern + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * True when both dates fall on the same calendar day; false if either is null.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Milliseconds of hour:00:00.000 on today + dayOffset days (local time). Example:
     * getTimesMillis(0, 9) is today at 09:00, getTimesMillis(-1, 0) yesterday at midnight.
     */
    public static long getTimesMillis(int dayOffset, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, dayOffset);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Formats a millisecond time stamp with the given SimpleDateFormat pattern.
     */
    public static String timeStampToDate(long timeMillis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMillis));
    }

    /**
     * A duration in milliseconds as "mm:ss", or "HH:mm:ss" from one hour on.
     */
    public static String stringForTime(long timeMs) {
        long totalSeconds = timeMs / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }
}
