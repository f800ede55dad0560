/*
 * Repeats a Runnable on the main thread every 500 ms between start and stop. start posts the one
 * shared repeater, and each run of the repeater calls tick and then posts itself again while
 * running is set. stop clears the flag and removes the pending post, so the chain ends.
 */
package com.mivorio.dev704511.app851866;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms from start until stop. The audio pages use it to
 * flash the elapsed time while playback is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500L;

    /**
     * Bound to the main looper, so tick runs on the main thread whatever thread calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            // The flag check ends the chain even if a post is already on its way when stop runs.
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking; a timer that already runs keeps its rhythm, so repeated calls do nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(repeater, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
