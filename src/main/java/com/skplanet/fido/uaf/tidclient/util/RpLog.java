/*
 * Debug logger whose output is all dropped unless setDebugEnabled(true) has been called. Every
 * message goes out under the one Android tag "RpClient_". The caller's TAG is written instead at
 * the start of each line that formatLog produces: a short trace of the calling code found by
 * walking the stack, then the message, then a separator line. logChunked also splits long messages
 * so no piece of message text exceeds 4000 characters.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

public class RpLog {

    private static boolean debugEnabled = false;

    private static String logTag = "RpClient_";
    /**
     * findCallerIndex starts searching at this index, so frames 0 to 4 are never inspected.
     */
    private static int minStackIndex = 5;

    /**
     * Returns one less than the index of the first frame, from minStackIndex on, whose class is
     * not RpLog. If frame 5 already belongs to another class the result is 4. If every frame from
     * 5 on is RpLog, it returns -1.
     */
    private static int findCallerIndex(StackTraceElement[] ste) {
        int stackIndex = -1;
        int currIndex = minStackIndex;

        while (currIndex < ste.length) {
            if (!TextUtils.equals(ste[currIndex].getClassName(), RpLog.class.getName())) {
                stackIndex = currIndex - 1;
                break;
            }

            currIndex++;
        }
        return stackIndex;
    }


    /**
     * Unboxing a null Boolean throws NullPointerException, which is caught and logged here,
     * leaving the flag unchanged.
     */
    public static void setDebugEnabled(Boolean isDebug) {
        try {
            RpLog.debugEnabled = isDebug;
        } catch (Exception e) {
            Log.e(logTag, "set Debug Error : " + e.getMessage());
        }
    }

    public static void logDebug(String msg) {

        if (!debugEnabled) {
            return;
        }

        if (msg != null) {
            Log.d(logTag, formatLog("", msg));
        }
    }

    /**
     * The dump is built even when debugging is off, and logChunked then drops it. Each extra is
     * concatenated from Bundle.get, so values print via their string form.
     */
    public static void logIntent(String TAG, Intent intent) {
        StringBuilder sb = new StringBuilder();
        if (intent != null) {

            if (intent.getData() != null) {
                sb.append("host").append(" : ").append(intent.getData().getHost()).append("\n");
                sb.append("Scheme").append(" : ").append(intent.getData().getScheme()).append("\n");
                sb.append("path").append(" : ").append(intent.getData().getPath()).append("\n");
                sb.append("query").append(" : ").append(intent.getData().getQuery()).append("\n");
            }
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Set<String> keys = bundle.keySet();
                Iterator<String> it = keys.iterator();
                sb.append("Dumping Intent start").append("\n");
                while (it.hasNext()) {
                    String key = it.next();
                    sb.append("[" + key + " = " + bundle.get(key) + "]").append("\n");
                }
                sb.append("Dumping Intent end").append("\n");
            }
        }

        logChunked(TAG, sb.toString());
    }

    public static void logException(String data, Exception e) {
        if (!debugEnabled) {
            return;
        }
        if (e != null) {
            Log.e(logTag, data + ": " + e.getMessage());
        }
    }

    public static void logChunked(String TAG, String msg) {
        if (!debugEnabled) {
            return;
        }
        if (msg != null) {
            // Longer messages go out in 4000-character slices, each formatted with its own trace.
            // A 9000-character message becomes slices 0 to 4000, 4000 to 8000 and 8000 to 9000.
            if (msg.length() > 4000) {
                String prefix = "msg.length = " + msg.length();
                int CHUNK_SIZE = 4000;
                for (int i = 0; i <= msg.length() / CHUNK_SIZE; i++) {
                    int max = CHUNK_SIZE * (i + 1);
                    int min = CHUNK_SIZE * i;
                    if (max >= msg.length()) {
                        Log.d(logTag, formatLog(TAG, msg.substring(min)));
                    } else {
                        Log.d(logTag, formatLog(TAG, msg.substring(min, max)));
                    }
                }
            } else {
                Log.d(logTag, formatLog(TAG, msg));
            }
        }
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void logError(String msg) {
        if (!debugEnabled) {
            return;
        }

        if (msg != null) {
            Log.e(logTag, formatLog("", msg));
        }
    }

    public static void logErrorWithTag(String tag, String msg) {
        if (!debugEnabled) {
            return;
        }

        if (msg != null) {
            Log.e(logTag, formatLog(tag, msg));
        }
    }

    private static String simplifyClassName(String className) {
        if (TextUtils.isEmpty(className)) {
            return "";
        } else {
            // Keeps the text after the last dot, so "a.b.RpLog" becomes "RpLog". A name with no
            // dot comes back whole, because lastIndexOf gives -1.
            return className.substring(className.lastIndexOf(".") + 1);
        }
    }

    private static String formatLog(String TAG, String msg) {
        StringBuilder sb = new StringBuilder();
        sb.append(TAG).append(" ").append(buildCallerTrace(TAG)).append("\n")
                .append(TAG).append(" ").append(msg).append("\n")
                .append(TAG).append(" ").append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        return sb.toString();
    }

    private static String buildCallerTrace(String TAG) {
        StringBuilder stringBuilder = new StringBuilder();
        String indent = " ";
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        int callerIndex = findCallerIndex(stackTraceElements);
        int maximumDepth = 2;

        // Shrinks the depth when too few frames follow the caller. With 6 frames and callerIndex 5
        // the depth becomes 0 and the trace is empty; with callerIndex 4 the depth stays 2, and
        // the continue below skips frame 6.
        if (callerIndex + maximumDepth > stackTraceElements.length) {
            maximumDepth = stackTraceElements.length - callerIndex - 1;
        }

        // Prints the caller's caller first, then the direct caller with a deeper indent. The
        // newline follows only the maximumDepth entry, because formatLog adds its own newline
        // after the trace.
        for (int stack = maximumDepth; stack >= 1; stack--) {
            if (callerIndex + stack >= stackTraceElements.length) {
                continue;
            }

            stringBuilder.append(TAG)
                    .append(indent).append(simplifyClassName(stackTraceElements[callerIndex + stack].getClassName())).append(".")
                    .append(stackTraceElements[callerIndex + stack].getMethodName()).append(" ")
                    .append(" (").append(stackTraceElements[callerIndex + stack].getFileName()).append(":").append(stackTraceElements[callerIndex + stack].getLineNumber()).append(")");
            indent += "   ";

            if (stack == maximumDepth) {
                stringBuilder.append("\n");
            }
        }

        return stringBuilder.toString();
    }

    public static void logTrace(String TAG, String msg) {
        if (!debugEnabled) {
            return;
        }

        if (msg != null) {

            Log.v(logTag, formatLog(TAG, msg));
        }
    }

    public static void logWarn(String TAG, String msg) {
        if (!debugEnabled) {
            return;
        }

        if (msg != null) {

            Log.w(logTag, formatLog(TAG, msg));
        }
    }

    public static void logInfo(String TAG, String msg) {
        if (!debugEnabled) {
            return;
        }

        if (msg != null) {

            Log.i(logTag, formatLog(TAG, msg));
        }
    }
}
