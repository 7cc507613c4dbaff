package jp.obnotia.vamp.device;

import android.util.Log;

import jp.obnotia.vamp.VAMP;

/**
 * The SDK's log, written to the Android log under the tag "VAMP"; the method picks the level.
 * Verbose, debug and info messages are written only in debug mode (VAMP.setDebugMode); warnings
 * and errors always.
 */
public class DebugLog {

    private static final String TAG = "VAMP";

    public static void log(String message) {
        if (VAMP.isDebugMode()) {
            Log.v(TAG, String.valueOf(message));
        }
    }

    public static void debug(String message) {
        debug(message, null);
    }

    public static void debug(String message, Throwable t) {
        if (VAMP.isDebugMode()) {
            Log.d(TAG, String.valueOf(message), t);
        }
    }

    public static void info(String message) {
        if (VAMP.isDebugMode()) {
            Log.i(TAG, String.valueOf(message));
        }
    }

    public static void i(String message) {
        info(message);
    }

    public static void warn(String message) {
        warning(message, null);
    }

    public static void w(String message) {
        warning(message, null);
    }

    public static void warning(String message, Throwable t) {
        Log.w(TAG, String.valueOf(message), t);
    }

    public static void error(String message) {
        error(message, null);
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, String.valueOf(message), t);
    }

    public static void fatal(String message) {
        Log.wtf(TAG, String.valueOf(message));
    }
}
