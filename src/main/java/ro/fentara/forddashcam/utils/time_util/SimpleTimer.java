package ro.fentara.forddashcam.utils.time_util;

import android.os.Handler;
import android.os.Looper;

/**
 * Ticks on the main thread: the first tick comes one period after start, and the next ones follow
 * every period while tick() returns true.
 */
public class SimpleTimer implements MyTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable task;

    /**
     * Replaces a running timer, so only one callback is ever ticking.
     */
    @Override
    public void start(final long periodMs, final TimerCallback callback) {
        stop();
        task = new Runnable() {
            @Override
            public void run() {
                // A tick that stops or restarts this timer leaves task changed, so nothing is
                // posted again for the old callback.
                if (callback.tick() && task == this) {
                    handler.postDelayed(this, periodMs);
                }
            }
        };
        handler.postDelayed(task, periodMs);
    }

    @Override
    public void stop() {
        if (task != null) {
            handler.removeCallbacks(task);
            task = null;
        }
    }
}
