package com.calvitix.networkclient;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper as an app's would, its clock moving on with real time, until a condition
 * holds; fails after five seconds.
 */
public final class MainLooperPump {
    private MainLooperPump() {
    }

    public static void until(BooleanSupplier done) {
        // The condition is checked first, so one that already holds returns without pumping.
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            // This moves the looper clock on 10 ms and runs what falls due. The sleep gives the
            // real threads that post to it time to, so the clock keeps pace with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
