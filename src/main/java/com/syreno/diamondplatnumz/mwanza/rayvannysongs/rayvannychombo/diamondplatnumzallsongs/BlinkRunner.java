/*
 * Runs an action on the main thread every 500 ms: the wrapped runnable reposts itself after each
 * run, start clears any pending post before posting it, and stop removes it.
 */
package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import android.os.Handler;
import android.os.Looper;

/** Runs a toggle every 500 ms on the main thread between start and stop. */
public class BlinkRunner {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkRunner(final Runnable toggle) {
        tick = new Runnable() {
            @Override
            public void run() {
                toggle.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        // Clearing first keeps a repeated start from running two chains at double speed.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
