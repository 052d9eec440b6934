/*
 * Writes the SDK's log lines to the Android log under one shared tag, which setLogTag can change
 * at any time. debug and log print only while debugEnabled is true, and it starts out true; info,
 * warn and error print in every case.
 */
package com.tms.sdk.popup;

import android.content.Context;
import android.util.Log;

/** The SDK's log lines; debug lines only while debug logging is on. */
public class Logger {
    private static String tag = "TMS";
    private static boolean debugEnabled = true;

    public static void setDebugEnabled(Context context, boolean enabled) {
        debugEnabled = enabled;
    }

    public static void setLogTag(Context context, String logTag) {
        tag = logTag;
    }

    public static void debug(String msg) {
        // String.valueOf passes a null message on as the text "null" rather than handing null to
        // Log.
        if (debugEnabled) Log.d(tag, String.valueOf(msg));
    }

    public static void log(String msg) {
        debug(msg);
    }

    public static void info(String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
