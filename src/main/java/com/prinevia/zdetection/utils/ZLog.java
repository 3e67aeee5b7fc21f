package com.prinevia.zdetection.utils;

import android.util.Log;

import com.prinevia.config.Version;

/**
 * The SDK's logger. A message is followed by its arguments: key and value pairs, or a "{}"
 * placeholder that takes the argument after it. Calls below Version.LOG_LEVEL are dropped, and
 * debug output too in a release version.
 */
public final class ZLog {
    private static final String TAG = "ZDetection";

    private ZLog() {
    }

    public static void d(String msg, Object... args) {
        log(Log.DEBUG, msg, args);
    }

    public static void i(String msg, Object... args) {
        log(Log.INFO, msg, args);
    }

    public static void w(String msg, Object... args) {
        log(Log.WARN, msg, args);
    }

    public static void e(String msg, Object... args) {
        log(Log.ERROR, msg, args);
    }

    public static void infoException(String msg, Throwable t) {
        log(Log.INFO, msg + "\n" + Log.getStackTraceString(t));
    }

    public static void errorException(String msg, Throwable t) {
        log(Log.ERROR, msg + "\n" + Log.getStackTraceString(t));
    }

    private static void log(int priority, String msg, Object... args) {
        // Debug output is dropped in a release version even when LOG_LEVEL would let it through.
        if (priority < Version.LOG_LEVEL || (Version.IS_RELEASE_VER && priority == Log.DEBUG)) {
            return;
        }
        // String.valueOf, so a null message prints as "null" instead of throwing.
        StringBuilder text = new StringBuilder(String.valueOf(msg));
        for (int i = 0; i < args.length; i++) {
            String arg = String.valueOf(args[i]);
            // An argument holding "{}" takes the next argument into it and uses it up: ("sent",
            // "to {}", host) logs "sent to host". A "{}" in the last argument stays as written.
            if (arg.contains("{}") && i + 1 < args.length) {
                arg = arg.replace("{}", String.valueOf(args[++i]));
            }
            text.append(' ').append(arg);
        }
        Log.println(priority, TAG, text.toString());
    }
}
