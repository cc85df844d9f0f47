package cn.jpush.android.cache;

import android.util.Log;

/**
 * The SDK's log calls. Their messages were stripped at the call sites, so each call logs where it
 * was made, at its level.
 */
public final class Logger {
    private static final String TAG = "JPush";

    private static void log(int priority) {
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        Log.println(priority, TAG, caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber());
    }

    public static void verbose() {
        log(Log.VERBOSE);
    }

    public static void debug() {
        log(Log.DEBUG);
    }

    public static void info() {
        log(Log.INFO);
    }

    public static void warn() {
        log(Log.WARN);
    }

    public static void error() {
        log(Log.ERROR);
    }
}
