package com.welmenex.irib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper until a condition holds: network answers arrive on background threads
 * and are delivered through the main looper.
 */
public final class Await {

    public static void until(BooleanSupplier condition) {
        // Network answers get 20 s, checked every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first delivers every answer already posted before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in 20 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
