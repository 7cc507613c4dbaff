/*
 * Listens for the result of one HTTP request and passes a message naming its URL to DebugLog.debug
 * on cancellation, failure or success.
 */
package jp.obnotia.vamp.ad;

import java.net.URL;
import jp.obnotia.vamp.device.DebugLog;
import jp.obnotia.vamp.device.HttpTask.ResultListener;

class UrlRequestCallback implements ResultListener {

    /**
     * Set once in the constructor and appended to every message.
     */
    final URL url;

    UrlRequestCallback(EventTracker eventTracker, URL url) {
        this.url = url;
    }

    @Override
    public void onCancelled() {
        DebugLog.debug("request cancelled. " + url.toString());
    }

    @Override
    public void onError(Exception e, int statusCode, String response) {
        // Only the exception message and URL are logged here; the status code and response body
        // are ignored.
        DebugLog.debug("request failed.(" + e.getMessage() + ") " + url.toString());
    }

    @Override
    public void onSuccess(int statusCode, String response) {
        DebugLog.debug("request succeed. " + url.toString());
    }
}
