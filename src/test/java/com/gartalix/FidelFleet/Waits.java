/*
 * Robolectric's main looper only advances when told to, while the app's background threads run on
 * real time. These helpers advance both together.
 */
package com.gartalix.FidelFleet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Runs the main looper, as the phone would, while the app's threads work. */
final class Waits {
    private Waits() {
    }

    /** Idles the main looper in 50 ms steps until the condition holds or the time is up. */
    static boolean until(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each round moves the looper on 50 ms and then sleeps 50 ms of real time, so posted
            // callbacks and background work both progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return true;
            Thread.sleep(50);
        }
        // The condition is checked once more after time runs out, so a result that arrives in the
        // last round still counts.
        return condition.call();
    }

    /** Lets the main looper and the app's threads run for the given time. */
    static void run(long millis) throws Exception {
        // The condition is never true, so this always runs for the full time.
        until(() -> false, millis);
    }
}
