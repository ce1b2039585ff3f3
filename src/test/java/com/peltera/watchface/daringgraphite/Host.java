/*
 * Polls the condition every 50 ms, running the main looper's queued tasks after each sleep, so
 * tests can wait on work another thread posts back.
 */
package com.peltera.watchface.daringgraphite;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * The host's waiting: lets background work finish and runs what it posts to the main thread.
 */
public class Host {

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up silently after 600 rounds, about 30 seconds, so callers assert the condition
        // again afterwards.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
