package net.mivorio.dev260045.app480537;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(). The screens flip
 * their time text with it, so the position blinks while paused.
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    /**
     * Main looper, so the task runs on the UI thread whichever thread built the timer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Each run schedules the next, so runs are 500 ms apart plus the task's own time.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts over when already running, so there is never more than one tick pending. */
    public void start() {
        handler.removeCallbacks(tick);
        // The first run comes half a second after start, not at once.
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
