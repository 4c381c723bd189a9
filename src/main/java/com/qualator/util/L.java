package com.qualator.util;

import android.util.Log;

import java.util.Locale;

/**
 * Logger for Android that uses the file path and line of the caller.
 *
 */
public class L {

    public static void v(String msg) {
        Log.v(getTag(), msg);
    }

    public static void e(String msg, Throwable e) {
        Log.e(getTag(), msg, e);
    }

    private static String getTag() {
        // Index 4 skips the stack-trace frames, getTag and v or e, so the tag names their caller.
        // getTag must only be called directly from v or e.
        StackTraceElement ste = Thread.currentThread().getStackTrace()[4];
        return String.format(Locale.ENGLISH, "%s.%s#%d",
            ste.getClassName(),
            ste.getMethodName(),
            ste.getLineNumber());
    }
}
