/*
 * Static helpers for logging, timers, background tasks, stream closing, connectivity and JSON
 * parsing. Several of them absorb an expected failure and log it or return a fallback instead of
 * throwing.
 */
package jp.obnotia.vamp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import java.io.Closeable;
import java.io.IOException;
import java.util.Timer;
import java.util.concurrent.RejectedExecutionException;

import jp.obnotia.vamp.device.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {

    public static void logDebug(String message) {
        DebugLog.debug(message, null);
    }

    public static void logWarning(String message) {
        DebugLog.warning(message, null);
    }

    /**
     * A cancelled Timer cannot schedule again, so callers replace theirs with the returned new
     * one.
     */
    public static Timer resetTimer(Timer timer) {
        if (timer != null) {
            timer.cancel();
        }

        return new Timer();
    }

    public static <Params, Progress, Result> void executeTask(AsyncTask<Params, Progress, Result> task, Params... params) {
        try {
            // On API 11 and up the shared thread pool is used, so tasks run concurrently instead
            // of one at a time on the default serial executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                task.execute(params);
            }
        } catch (RejectedExecutionException e) {
            // A full pool rejects the task; it is logged, the task never runs and the caller is
            // not told.
            DebugLog.fatal(e.getMessage());
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, giving false.
        NetworkInfo network = cm.getActiveNetworkInfo();

        return (network != null && network.isConnected());
    }

    /**
     * Never returns null: null or malformed input is logged and yields an empty JSONObject.
     */
    public static JSONObject parseJson(String string) {
        try {
            if (string == null) {
                throw new JSONException("String is null");
            }
            return new JSONObject(string);
        } catch (JSONException e) {
            DebugLog.error("toJson:JsonParseError");
        }

        return new JSONObject();
    }

}
