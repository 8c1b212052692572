/*
 * Static logging front end: each v, d, i, w and e overload forwards to android.util.Log only while
 * a process-wide flag is on, using a fixed tag unless the caller passes one. makeToast maps a
 * millisecond duration to a Toast length and shows it with the object AppHolder.getInstance()
 * returns as context. The class cannot be instantiated.
 */
package ro.fentara.forddashcam.app;

import android.util.Log;
import android.widget.Toast;

public class Logs {

    private static final String TAG = "DashCam Logger";

    /**
     * Sets you log is On or OFF. Default is ON
     */
    private static boolean mIsEnabled = true;

    /**
     * @return true if logger is enabled
     */
    public static boolean isPrintLog(){
        return mIsEnabled;
    }

    /**
     * Enable or disabled debug mode
     */
    public static void setPrintLog(boolean shouldPrint) {
        // The flag is static, so turning it off silences later log calls from every caller, not
        // only this one.
        mIsEnabled = shouldPrint;
    }

    public static void v(String msg) {
        if (mIsEnabled)
            Log.v(TAG, msg);
    }

    public static void v(String tag, String msg) {
        if (mIsEnabled)
            Log.v(tag, msg);
    }

    public static void d(String msg) {
        if (mIsEnabled)
            Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (mIsEnabled)
            Log.d(tag, msg);
    }

    public static void e(String msg) {
        if (mIsEnabled)
            Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (mIsEnabled)
            Log.e(tag, msg);
    }

    /**
     * Throwable overloads hand the exception to Log.e, which appends its stack trace to the
     * message.
     */
    public static void e(String tag, String msg, Throwable e) {
        if (mIsEnabled)
            Log.e(tag, msg, e);
    }

    public static void e(String msg, Throwable e) {
        if (mIsEnabled)
            Log.e(TAG, msg, e);
    }

    public static void i(String msg) {
        if (mIsEnabled)
            Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (mIsEnabled)
            Log.i(tag, msg);
    }

    public static void w(String msg) {
        if (mIsEnabled)
            Log.w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        if (mIsEnabled)
            Log.w(tag, msg);
    }

    /**
     * Make toast
     */
    public static void makeToast(String message, int durationMilis) {

        // values of 1000 and above become LENGTH_LONG
        int duration = Toast.LENGTH_LONG;

        // Zero or negative gives LENGTH_SHORT; any positive value ends up LENGTH_LONG, e.g. 500
        // via the next branch and 3000 via the default.
        if (durationMilis < 0 || durationMilis == 0) {
            duration = Toast.LENGTH_SHORT;
        }else if (durationMilis == 1 || (durationMilis > 1 && durationMilis < 1000)) {
            duration = Toast.LENGTH_LONG;
        }

        // Toast.makeText needs a thread with a Looper, so call this from the main thread.
        Toast t = Toast.makeText(AppHolder.getInstance(), message, duration);
        t.show();
    }

    private Logs() {
        // disable instantiation
    }

}
