/*
 * Runs a per-second countdown for a duration given in the start intent and reports it by
 * package-restricted broadcasts. RUNNING carries the whole seconds left on each tick, and ENDED is
 * sent once at the finish. Each start command creates its own timer, and onBind returns null, so
 * the service cannot be bound.
 */
package com.belvolix.cloud.service;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

public class CountDownTimerService extends Service {
    public static final String COUNT_DOWN_TIMER_RUNNING = "RUNNING";
    public static final String COUNT_DOWN_TIMER_ENDED = "ENDED";

    public static final String COUNT_DOWN_TIMER_DURATION_EXTRA = "CountDownTimer";
    public static final String COUNT_DOWN_TIMER_TIME_EXTRA = "Time";
    private static final String TAG = "CountDownTimer";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The duration is in seconds, and a missing extra (or the null intent of a sticky restart)
        // gives 0. A 0 duration gives no ticks and only the ended broadcast.
        int timer = intent == null ? 0 : intent.getIntExtra(COUNT_DOWN_TIMER_DURATION_EXTRA, 0);

        // The timer is a local with no stored reference. A later start command therefore cannot
        // cancel an earlier one, and several countdowns can run at once.
        CountDownTimer mCountDownTimer = new CountDownTimer(timer * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Intent runningIntent = new Intent(COUNT_DOWN_TIMER_RUNNING);
                // Seconds are the integer quotient of the remaining milliseconds, so 2999 ms left
                // is reported as 2.
                runningIntent.putExtra(COUNT_DOWN_TIMER_TIME_EXTRA, millisUntilFinished / 1000);
                runningIntent.setPackage(getPackageName());
                CountDownTimerService.this.sendBroadcast(runningIntent);
            }

            @Override
            public void onFinish() {
                Intent endIntent = new Intent(COUNT_DOWN_TIMER_ENDED);
                endIntent.setPackage(getPackageName());
                CountDownTimerService.this.sendBroadcast(endIntent);
            }
        };

        mCountDownTimer.start();

        return super.onStartCommand(intent, flags, startId);
    }
}
