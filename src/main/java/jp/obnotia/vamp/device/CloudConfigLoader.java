/*
 * Fetches a JSON configuration from one fixed URL, caches it through CacheManager for thirty days,
 * and reads single string values back out of that cache. A call to load first restores the last
 * failure time from SharedPreferences, once per instance. It then reports true at once if a valid
 * cache entry exists, and reports false while the retry interval since the last failure is still
 * running. Otherwise it starts an HttpTask, whose listener stores the body and reports the
 * outcome. Each failed or cancelled request records the current time so that later calls back off,
 * and the shared singleton holds that timestamp and the loaded flag.
 */
package jp.obnotia.vamp.device;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.net.HttpURLConnection;

import jp.obnotia.vamp.cache.CacheEntry;
import jp.obnotia.vamp.cache.CacheManager;
import jp.obnotia.vamp.util.CommonUtils;
import jp.obnotia.vamp.util.ProgressParser;

/**
 * Download the cloud config json and save it as a cache.
 */
public class CloudConfigLoader {
    public interface Callback {
        void onResult(boolean success);
    }
    /**
     * Created eagerly; every caller of getInstance shares this one failure timestamp and loaded
     * flag.
     */
    private static CloudConfigLoader instance = new CloudConfigLoader();
    private RetryInterval retryInterval = RetryInterval.createDefault();
    /**
     * Wall-clock millis of the last failed request; 0 means none, so the first elapsed check is
     * far above any interval.
     */
    private long lastFailedDate = 0;
    private boolean loaded = false;

    public void load(final Context context, final Callback callback) {
        // Without a context no preferences or request can be used, so the callback gets false.
        if (context == null) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        if (!loaded) {
            SharedPreferences pref = context.getSharedPreferences("jp.obnotia.vamp.CloudConfiguration", Context.MODE_PRIVATE);
            if (pref != null) {
                lastFailedDate = pref.getLong("failed_date", 0);
            }
            loaded = true;
        }
        boolean cached = false;
        try {
			// Any exception from the lookup or validity check leaves cached false and falls
			// through to the network path.
			cached = CacheManager.getInstance().getEntry("https://cdn.example/gcplog.json").isValid();
        } catch(Exception e) {
        }
        if (cached) {
            if (callback != null) {
                callback.onResult(true);
            }
            return;
        }
        boolean executable = true;
        // Example: with the default interval of 86,400,000 ms, a failure 3,600,000 ms ago gives
        // timeElapsed 3,600,000, below the interval, so no request is made.
        long timeElapsed = System.currentTimeMillis() - lastFailedDate;
        if (retryInterval != null) {
            if (timeElapsed < retryInterval.getIntervalMillis()) {
                executable = false;
                new StringBuilder("previous request failed. next request will be executed in ").append(retryInterval.getIntervalMillis() - timeElapsed).append(" ms.").toString();
            }
        }
        // Skipped calls don't update lastFailedDate, so the wait is still measured from the
        // original failure.
        if (!executable) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        HttpTask task = new HttpTask("https://cdn.example/gcplog.json", "GET", new HttpTask.ResultListener() {
            @Override
            public void onSuccess(int responseCode, String responseString) {
                boolean success = false;
                // A 304 also reaches onSuccess from HttpTask, but only 200 with a non-empty body
                // is cached; anything else counts as a failure.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    if (responseString != null && responseString.length() > 0) {
                        try {
                            // 30*24*60*60 = 2,592,000, thirty days counted in seconds.
                            CacheEntry cacheEntry = new CacheEntry(responseString, 30 * 24 * 60 * 60);
                            CacheManager.getInstance().putEntry(cacheEntry, "https://cdn.example/gcplog.json");
                            success = true;
                        } catch (Exception e) {
                            // A failed cache write leaves success false.
                        }
                    }
                }
                // The callback runs before the failure time is saved, so a load call made from
                // inside it still sees the previous lastFailedDate.
                if (callback != null) {
                    callback.onResult(success);
                }
                if (success == false) {
                    saveFailedDate(context);
                }
            }

            @Override
            public void onError(Exception error, int responseCode, String responseString) {
                if (callback != null) {
                    callback.onResult(false);
                }
                // HttpTask routes non-200/304 responses, I/O errors and body write errors all to
                // onError.
                saveFailedDate(context);
            }

            @Override
            public void onCancelled() {
                if (callback != null) {
                    callback.onResult(false);
                }
                saveFailedDate(context);
            }
        }, null);
        // The network path returns before the callback runs; the listener is invoked later from
        // the task's onPostExecute or onCancelled.
        CommonUtils.executeTask(task, new String[0]);
    }

    public static CloudConfigLoader getInstance() {
        return instance;
    }

    private void saveFailedDate(Context context) {
        // Kept in memory as well as persisted, so the retry check works in this process without
        // reading preferences again.
        lastFailedDate = System.currentTimeMillis();
        SharedPreferences.Editor editor = context.getSharedPreferences("jp.obnotia.vamp.CloudConfiguration", Context.MODE_PRIVATE).edit();
        if (editor != null) {
            editor.putLong("failed_date", lastFailedDate);
            editor.apply();
        }
    }

    /**
     * Returns "" for an empty name, a missing or unparsable entry, or an absent key; unlike
     * isCached, it doesn't call isValid.
     */
    public String getCachedValue(Context context, String name) {
        if (ProgressParser.isEmpty(name)) {
            return "";
        }
        String ret = "";
        try {
			CacheEntry entry = CacheManager.getInstance().getEntry("https://cdn.example/gcplog.json");
            JSONObject jsonObject = CommonUtils.parseJson(entry.value.toString());
            ret = jsonObject.getString(name);
        } catch(Exception e) {
        }
        return ret;
    }

    /**
     * Same check as the first step of load, with any exception treated as not cached.
     */
    public boolean isCached(Context context) {
        boolean cached = false;
        try {
			cached = CacheManager.getInstance().getEntry("https://cdn.example/gcplog.json").isValid();
        } catch(Exception e) {
        }
        return cached;
    }
}
