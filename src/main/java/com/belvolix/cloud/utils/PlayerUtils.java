package com.belvolix.cloud.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Screen size and clock helpers for the player.
 */
public class PlayerUtils {

    /**
     * Full width in pixels of the activity's display in the current orientation, including the
     * areas of the system bars (the player hides them in full screen).
     */
    public static int getScreenWidth(Activity activity) {
        return getDisplayMetrics(activity).widthPixels;
    }

    /**
     * Full height in pixels of the activity's display in the current orientation, including the
     * areas of the system bars.
     */
    public static int getScreenHeight(Activity activity) {
        return getDisplayMetrics(activity).heightPixels;
    }

    private static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /**
     * Current local time as "HH:mm".
     */
    public static String getCurrentHHmmTime() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
    }
}
