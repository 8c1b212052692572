package ro.fentara.forddashcam.utils.time_util;

/**
 * A repeating timer that asks its callback on every period whether to go on.
 */
public interface MyTimer {

    interface TimerCallback {
        /**
         * Returning false stops the timer.
         */
        boolean tick();
    }

    void start(long periodMs, TimerCallback callback);

    void stop();
}
