/*
 * Wraps android.util.Log so that logging and stack trace printing happen only in debug builds. In
 * release builds every method does nothing, and getStackTraceString returns an empty string.
 */
package com.alvolor.hcframework.utils;

import android.util.Log;

import com.alvolor.hcframework.BuildConfig;

public class DebugLog
{
    /**
     * Fixed at build time from BuildConfig.DEBUG, so logging cannot be switched on at run time.
     */
    private static final boolean ENABLED = BuildConfig.DEBUG;

    public static void d(String tag, String text)
    {
        if (ENABLED)
        {
            Log.d(tag, text);
        }
    }

    public static void e(String tag, String text)
    {
        if (ENABLED)
        {
            // Appends the calling thread's name on a new line after the message.
            Log.e(tag, text + "\nTHREAD : " + Thread.currentThread().getName());
        }

    }

    public static String getStackTraceString(Throwable tr)
    {
        if (ENABLED)
        {
            return Log.getStackTraceString(tr);
        }
        else
        {
            // Callers get an empty string instead of a trace, so string concatenation with the
            // result still works.
            return "";
        }
    }

    public static void i(String tag, String text)
    {
        if (ENABLED)
        {
            Log.i(tag, text);
        }
    }

    public static void printStackTrace(Throwable e)
    {
        if (ENABLED)
        {
            e.printStackTrace();
        }
    }

    public static void v(String tag, String text)
    {
        if (ENABLED)
        {
            Log.v(tag, text);
        }
    }

    public static void w(String tag, String text)
    {
        if (ENABLED)
        {
            Log.w(tag, text);
        }
    }

    public static void e(String tag, String text, Throwable t)
    {
        if (ENABLED)
        {
            Log.e(tag, text, t);
        }
    }

    public static void v(String tag, String text, Throwable t)
    {
        if (ENABLED)
        {
            Log.v(tag, text, t);
        }
    }

    public static void w(String tag, String text, Throwable t)
    {
        if (ENABLED)
        {
            Log.w(tag, text, t);
        }
    }

}
