/*
 * Handles the HTTP result of fetching an ad tag URI: a 200 response with a non-empty body is
 * parsed into a new VastAd, stored as the outer ad's wrappedAd and passed to the listener. Every
 * other outcome passes a null ad and a VastError whose code names the path: 1 parse failure, 2 bad
 * status or empty body, 3 transport error, 4 cancellation.
 */
package jp.obnotia.vamp.request;

import java.net.HttpURLConnection;

import jp.obnotia.vamp.http.HttpResponse;
import jp.obnotia.vamp.http.HttpTask;

class AdTagResponseHandler implements HttpTask.Callback {

    final VastAd vastAd;
    final VastAd.VastAdListener listener;

    AdTagResponseHandler(VastAd vastAd, VastAd.VastAdListener listener) {
        this.vastAd = vastAd;
        this.listener = listener;
    }

    @Override
    public void onCancelled() {
        if (listener != null) {
            listener.onAdLoaded(null, new VastError(VastError.ErrorType.NETWORK_ERROR, "cancelled", 4));
        }
    }

    @Override
    public void onError(Exception e) {
        if (listener != null) {
            listener.onAdLoaded(null, new VastError(VastError.ErrorType.NETWORK_ERROR, e.getMessage(), 3));
        }
    }

    @Override
    public void onSuccess(HttpResponse response) {
        int statusCode = response.getResponseCode();
        String responseData = response.getBody();

        VastError errorDetails;

        if (statusCode == HttpURLConnection.HTTP_OK && responseData.length() > 0) {
            try {
                VastParser parser = new VastParser();
                // The inner ad is stored on the outer one before the listener runs, so the
                // listener can already reach it through getWrappedAd.
                vastAd.wrappedAd = parser.parse(new VastAd(responseData));

                if (listener != null) {
                    listener.onAdLoaded(vastAd.wrappedAd, null);
                }
            } catch (Exception e) {
                if (listener != null) {
                    errorDetails = new VastError(VastError.ErrorType.XML_PARSE_ERROR, e.getMessage(), 1);
                    listener.onAdLoaded(null, errorDetails);
                }
            }
        } else {
            // Covers both a non-200 status and a 200 with an empty body; the error message is the
            // HTTP status message.
            if (listener != null) {
                String message = response.getResponseMessage();
                errorDetails = new VastError(VastError.ErrorType.NETWORK_ERROR, message, 2);
                listener.onAdLoaded(null, errorDetails);
            }
        }
    }
}
