// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt.my_utils;

import android.os.Looper;
import android.util.Log;

public final class ThreadUtils {
    private static final String TAG = "ThreadUtils";

    private ThreadUtils() {
    }

    /**
     * Logs which thread the caller runs on.
     */
    public static void logThreadSignature(String where) {
        Thread thread = Thread.currentThread();
        boolean main = Looper.myLooper() == Looper.getMainLooper();
        Log.d(TAG, where + " thread: " + thread.getName() + " id: " + thread.getId()
                + " priority: " + thread.getPriority() + (main ? " (main)" : ""));
    }
}
