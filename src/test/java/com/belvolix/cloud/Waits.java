package com.belvolix.cloud;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belvolix.cloud.stubs.CloudStandIn;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Lets the app's worker threads, the stand-ins' replies and the main looper run until a condition holds. */
public final class Waits {

    private Waits() {
    }

    public static void until(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                CloudStandIn.drain();
                // the app's clock moves on too, so delayed work (animations, timers) runs
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for: " + what);
    }
}
