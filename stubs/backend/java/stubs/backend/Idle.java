/*
 * Lets the app's work run under Robolectric: idles the main looper in short steps, with real
 * sleeps between them, so that answers of the stub backend (Volley, Picasso, Graph requests)
 * reach their listeners. Used by the start runner and the tests.
 */
package stubs.backend;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class Idle {

    /** Idles until the condition holds, at most timeoutMs of real time; returns the condition. */
    public static boolean until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Idles for about ms of real time, letting every answer arrive. */
    public static void settle(long ms) {
        until(() -> false, ms);
    }
}
