package com.belvolix.cloud.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every live BaseActivity so that a whole stack of screens can be closed at once.
 * MainActivity is not a BaseActivity, so finishAllActivities leaves it open.
 */
public class ActivityCollector {

    private static final List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every tracked activity that is not already finishing, then forgets them all.
     * onDestroy of each one will call removeActivity later, which is then a no-op.
     */
    public static void finishAllActivities() {
        // A copy, so removeActivity called from a finishing activity cannot disturb the loop.
        List<Activity> copy = new ArrayList<>(activities);
        for (Activity activity : copy) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
