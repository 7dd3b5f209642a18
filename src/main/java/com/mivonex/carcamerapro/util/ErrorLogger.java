/*
 * Every entry goes to the Android log under one tag. log writes at debug level, logError and
 * logException write at error level with the stack trace, and logDebugState writes a warning. Each
 * Log call sits in its own try block that swallows RuntimeException, so a logging failure never
 * reaches the caller. The variants that take a Context prefix the message with the caller's simple
 * class name.
 */
package com.mivonex.carcamerapro.util;

import android.content.Context;
import android.util.Log;

/**
 * Writes the app's diagnostics to the Android log. Never throws, so it is safe in any catch block.
 */
public class ErrorLogger {
    private static final String TAG = "CarCamera";

    public static void log(String message) {
        try {
            // String.valueOf turns a null message into the text "null" instead of passing null to
            // Log.
            Log.d(TAG, String.valueOf(message));
        } catch (RuntimeException ignored) {
        }
    }

    public static void log(Context context, String message) {
        log(describe(context) + message);
    }

    public static void logException(Throwable throwable) {
        // Always logged with the fixed message "Exception"; the throwable carries the details.
        logError("Exception", throwable);
    }

    public static void logError(String message, Throwable throwable) {
        try {
            Log.e(TAG, String.valueOf(message), throwable);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Logs a state that should not happen. The context, when given, names the component that met it.
     */
    public static void logDebugState(Context context, String message) {
        try {
            Log.w(TAG, describe(context) + message);
        } catch (RuntimeException ignored) {
        }
    }

    private static String describe(Context context) {
        // A null context gives no prefix. Otherwise the prefix is, for example,
        // "RecordHistoryActivity: ".
        return context == null ? "" : context.getClass().getSimpleName() + ": ";
    }
}
