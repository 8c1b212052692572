/*
 * Runs timeoutExpired once after a delay on the main thread's looper; subclasses implement it.
 * isExpired is true until start, and again after the callback fires or stop is called.
 */
package com.fo.ion.ble_library.utils;

import android.os.Handler;
import android.os.Looper;

public abstract class Timeout {

    private boolean mIsExpired = true;
    private Handler mHandler = null;
    private Runnable mTimeoutTsk =
            new Runnable() {
                @Override
                public void run() {
                    mIsExpired = true;
                    timeoutExpired();
                }
            };
    private long delayMil = 100;

    public Timeout() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void start(long timeoutMilliseconds) {
        delayMil = timeoutMilliseconds;
        // Cancels any pending run, so a repeated start resets the countdown rather than firing
        // twice.
        stop();
        mIsExpired = false;
        mHandler.postDelayed(mTimeoutTsk, timeoutMilliseconds);
    }

    public void stop() {
        mHandler.removeCallbacks(mTimeoutTsk);
        mIsExpired = true;
    }

    public boolean isExpired() {
        return mIsExpired;
    }

    public void restart() {
        start(delayMil);
    }

    public abstract void timeoutExpired();

}
