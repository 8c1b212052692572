/*
 * Sends messages to android.util.Log at the verbose, debug, error, info and warning levels, gated
 * by one process-wide flag. Overloads without a tag log under the fixed tag Logger. The flag
 * starts true, and setPrintLog turns every logging method off or on at once.
 */
package com.fo.ion.ble_library.logs;

import android.util.Log;

/**
 * Wrapper around android.util.Log that can be switched on and off.
 */
@SuppressWarnings("unused")
public class Logs
{
    /**
     * Checked on each call, so a toggle applies from the next message on with no other setup.
     */
    private static boolean mIsEnabled = true;
    private static final String TAG = "Logger";

    private Logs()
    {
        //Needed just to avoid instantiation of this class
    }

    public static boolean isPrintLog()
    {
        return mIsEnabled;
    }

    public static void setPrintLog(boolean mIsEnabled)
    {
        Logs.mIsEnabled = mIsEnabled;
    }

    public static void v(String message)
    {
         if (mIsEnabled) Log.v(TAG, message);
    }

    public static void v(String tag, String message)
    {
        if (mIsEnabled) Log.v(tag, message);
    }

    public static void d(String message)
    {
        if (mIsEnabled) Log.d(TAG, message);
    }

    public static void d(String tag, String message)
    {
        if (mIsEnabled) Log.d(tag, message);
    }

    public static void e(String message)
    {
        if (mIsEnabled) Log.e(TAG, message);
    }

    public static void e(String tag, String message)
    {
        if (mIsEnabled) Log.e(tag, message);
    }

    /**
     * Passes the throwable so that Log prints its stack trace after the message.
     */
    public static void e(String tag, String message, Throwable tr)
    {
        if (mIsEnabled) Log.e(tag, message, tr);
    }

    public static void e(String msg, Throwable tr)
    {
        if (mIsEnabled) Log.e(TAG, msg, tr);
    }

    public static void i(String msg)
    {
        if (mIsEnabled) Log.i(TAG, msg);
    }

    public static void i(String tag, String message)
    {
        if (mIsEnabled) Log.i(tag, message);
    }

    public static void w(String message)
    {
        if (mIsEnabled) Log.w(TAG, message);
    }

    public static void w(String tag, String message)
    {
        if (mIsEnabled) Log.w(tag, message);
    }
    public static void makeToast(String i_message, int i_duration)
    {
    }
}
