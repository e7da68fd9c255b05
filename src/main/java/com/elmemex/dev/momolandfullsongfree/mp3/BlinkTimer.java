package com.elmemex.dev.momolandfullsongfree.mp3;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread about every 500 ms between start() and stop(). */
public final class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public BlinkTimer(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                // The next tick is posted only after this one returns, so ticks never overlap, and
                // a tick that throws ends the loop.
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        // A second start restarts the loop instead of running two of them
        handler.removeCallbacks(loop);
        // The first tick comes one interval after start, not at once.
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
