package jp.obnotia.vamp.player.ad;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Executes Asynchronous tasks on a shared executor.
 */
public class AsyncTaskExecutor {
    /**
     * From API 11 tasks share the platform thread pool. Below that they run one at a time on a
     * single background thread.
     */
    private static Executor executor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? AsyncTask.THREAD_POOL_EXECUTOR
            : Executors.newSingleThreadExecutor();

    /**
     * Executes the given Asynchronous task.
     * @param task AsyncTask
     * @param params Parameters of AsyncTask
     * @param <P> Parameter
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <P> void executeTask(AsyncTask<P, ?, ?> task, P... params) {
        PlayerUtils.checkNotNull(task, "Unable to execute null AsyncTask.");
        // Throws IllegalStateException when called off the main thread, before the task starts.
        PlayerUtils.checkMainThread("AsyncTask must be executed on the main thread");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, params);
        } else {
            task.execute(params);
        }
    }
}
