/*
 * Static logging front end over android.util.Log that stays silent until setEnabled(true). Each
 * public level method passes a tag and message to log, which prefixes the message with the calling
 * class, method and line found on the current stack, then printToLogcat picks the Log call by
 * level. State is held in static fields shared by every caller; file logging is a flag that here
 * only governs deleteLogFile.
 */
package app.security;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SsoLog {
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS: ", Locale.getDefault());
    private static String className = null;
    private static boolean fileLogging = false;
    /**
     * Number of caller frames put in the prefix; at 0 or below no prefix is added.
     */
    private static int stackDepth = 1;
    private static String tag = "_SSOLib_";

    private static boolean enabled = false;

    private static String fileSuffix = null;

    /**
     * Deletes <external storage>/ssolog/<suffix>_sso.log, with an empty suffix when fileSuffix is
     * null, giving "_sso.log"; nothing happens unless file logging is on.
     */
    public static void deleteLogFile() {
        if (isFileLogging()) {
            String directory = Environment.getExternalStorageDirectory() + File.separator + "ssolog" + File.separator;
            File logFile = new File(directory + (fileSuffix == null ? "" : fileSuffix) + "_" + "sso.log");
            if (logFile.exists()) {
                logFile.delete();
            }
        }
    }

    public static void debug(String message) {
        log(LogLevel.DEBUG, getTag(), message);
    }

    public static void debugWithTag(String logTag, String message) {
        log(LogLevel.DEBUG, logTag, message);
    }

    /**
     * Joins the four fields with a leading comma, e.g. a, b, c, d gives ",a,b,c,d"; a null field
     * appears as "null".
     */
    public static void debugWithFields(String logTag, String field1, String field2, String field3, String field4) {
        String str = "," + field1 + "," + field2 + "," + field3 + "," + field4;
        log(LogLevel.DEBUG, logTag, str);
    }

    private static void log(LogLevel level, String logTag, String message) {
        if (!enabled) {
            return;
        }
        try {
            if (stackDepth > 0) {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int depth = stackDepth;
                String trace = "";
                int start = 0;
                int found = 0;
                // find the first frame after the frames of this class
                for (int index = 0; index < stackTrace.length; index++) {
                    // found stops at 1, so only the first run of this class's frames is skipped;
                    // if none is found, start stays 0 and the prefix begins at the stack's top.
                    if (found == 0) {
                        if (stackTrace[index].getClassName().equals(getClassName())) {
                            found++;
                        }
                    } else if ((found == 1) && (!stackTrace[index].getClassName().equals(getClassName()))) {
                        start = index;
                        break;
                    }
                }
                // Clamps depth to the frames left, e.g. start 8 of 9 frames with depth 3 gives 1.
                if (stackTrace.length - start < depth) {
                    depth = stackTrace.length - start;
                }
                for (int i = start; i < start + depth; i++) {
                    if (i == start) {
                        trace = stackTrace[i].getClassName() + "::" + stackTrace[i].getMethodName() + "(" + stackTrace[i].getLineNumber() + ")";
                    } else {
                        trace = trace + " << " + stackTrace[i].getClassName() + "::" + stackTrace[i].getMethodName() + "(" + stackTrace[i].getLineNumber() + ")";
                    }
                }
                if (trace.length() > 0) {
                    message = "[" + trace + "] " + message;
                }
            }
        } catch (Exception exception) {
        }
        // Exceptions while building the prefix are swallowed, so the message is still printed,
        // unprefixed.
        printToLogcat(level, logTag, message);
    }

    public static void setEnabled(boolean enableMobiLog) {
        enabled = enableMobiLog;
    }

    private static String getClassName() {
        if (className == null) {
            className = SsoLog.class.getName();
        }
        return className;
    }

    public static void error(String message) {
        log(LogLevel.ERROR, getTag(), message);
    }

    public static void errorWithTag(String logTag, String message) {
        log(LogLevel.ERROR, logTag, message);
    }

    private static void printToLogcat(LogLevel level, String logTag, String message) {
        // Substitutes "TRACE_LOG" for an empty or null message only when prefixes are off.
        if ((stackDepth <= 0) && ((message == null) || (message.length() <= 0))) {
            message = "TRACE_LOG";
        }
        switch (level) {
            // VERBOSE is accepted but never printed.
            case VERBOSE:
                break;
            case ERROR:
                Log.e(logTag, message);
                break;
            case DEBUG:
                Log.d(logTag, message);
                break;
            case INFO:
                Log.i(logTag, message);
                break;
            case WARN:
                Log.w(logTag, message);
                break;
        }
    }

    public static void setFileLogging(boolean fileLoggingEnabled) {
        fileLogging = fileLoggingEnabled;
    }

    public static String getTag() {
        return tag;
    }

    public static void info(String message) {
        log(LogLevel.INFO, getTag(), message);
    }

    public static void warn(String message) {
        log(LogLevel.WARN, getTag(), message);
    }

    public static boolean isFileLogging() {
        return fileLogging;
    }

    private enum LogLevel {
        DEBUG(0), INFO(1), ERROR(2), WARN(3), VERBOSE(4);

        LogLevel(int level) {
        }
    }
}
