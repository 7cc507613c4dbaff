package jp.obnotia.vamp.player.model;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.obnotia.vamp.device.DebugLog;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.ad.PlayerUtils;

/**
 * Downloads one URL, given as the task's argument, into the disk cache under the ad's key. The
 * callback runs on the main thread.
 */
public class DownloadRequest extends AsyncTask<String, Void, VAMPPlayerError> {

    /**
     * Receives the result of a download.
     */
    public interface DownloadCallback {
        void onComplete();

        void onError(VAMPPlayerError error);
    }

    private final String key;
    private final DownloadCallback callback;

    /**
     * @param key Key of the ad in the disk cache
     * @param callback Callback for the result
     */
    public DownloadRequest(String key, DownloadCallback callback) {
        this.key = key;
        this.callback = callback;
    }

    /**
     * A response other than 200 is a SERVER_ERROR, a failed write to the cache a
     * CACHE_SERVICE_ERROR and a failed connection NEED_CONNECTION.
     */
    @Override
    protected VAMPPlayerError doInBackground(String... urls) {
        String url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                DebugLog.debug("Failed response code:" + connection.getResponseCode());
                return VAMPPlayerError.SERVER_ERROR;
            }
            InputStream in = new BufferedInputStream(connection.getInputStream());
            try {
                if (!PlayerUtils.putStream(url, key, in)) {
                    return VAMPPlayerError.CACHE_SERVICE_ERROR;
                }
            } finally {
                in.close();
            }
            return null;
        } catch (IOException e) {
            DebugLog.debug(VAMPPlayerError.NEED_CONNECTION.toString(), e);
            return VAMPPlayerError.NEED_CONNECTION;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(VAMPPlayerError error) {
        if (callback == null) {
            return;
        }
        if (error == null) {
            callback.onComplete();
        } else {
            callback.onError(error);
        }
    }
}
