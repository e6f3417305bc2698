// Stand-in for the SIP engine (not the real one): its log, passed on to android.util.Log by level.
package org.welrivel.utils;

import android.content.Context;

public class Log
{
    /** 1 errors, 2 warnings, 3 info, 4 debug and up, as the app's setLogLevel(5) asks. */
    private static int logLevel = 1;

    public static void init(Context context)
    {
    }

    public static void setLogLevel(int level)
    {
        logLevel = level;
    }

    /** The stand-in writes no log file. */
    public static void setUseFile(boolean useFile)
    {
    }

    public static void d(String tag, String msg)
    {
        if (logLevel >= 4)
            android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg)
    {
        w(tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable t)
    {
        if (logLevel >= 2)
            android.util.Log.w(tag, String.valueOf(msg), t);
    }

    public static void e(String tag, String msg)
    {
        e(tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t)
    {
        if (logLevel >= 1)
            android.util.Log.e(tag, String.valueOf(msg), t);
    }
}
