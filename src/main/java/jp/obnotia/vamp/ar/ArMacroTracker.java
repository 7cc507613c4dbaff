/*
 * A VastAd whose tracking calls first replace macro tokens in the stored URLs and then hand over
 * to the VastAd implementation with an extra header. Each override expands the URLs it is about to
 * fire (impressions, clicks, progress, or one event's trackers) and writes the expanded lists back
 * into the ad. It then merges buildHeaders with any caller headers and calls super. Expansion uses
 * the context, ukey and opt-out flag given at construction.
 */
package jp.obnotia.vamp.ar;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.request.ProgressTrigger;
import jp.obnotia.vamp.request.VastAd;
import jp.obnotia.vamp.request.VastEventType;
import jp.obnotia.vamp.device.DebugLog;
import jp.obnotia.vamp.player.ad.AdIdHelper;

class ArMacroTracker extends VastAd {

    String ukey;
    Context context;
    boolean optOut;

    /**
     * Replaces every occurrence of each token with a device or request value: SDK version, device
     * model, the fixed OS name, OS release, orientation, advertising id, ukey and the current
     * time. A URL that contains none of the tokens comes back unchanged.
     */
    private String expandMacros(String url) {
        String converted;
        converted = url.replace("{SDKV}", VAMP.SDKVersion());
        converted = converted.replace("{DEVICE}", Build.MODEL);
        converted = converted.replace("{OS}", "android");
        converted = converted.replace("{OSV}", Build.VERSION.RELEASE);

        // {DO} becomes an empty string when the orientation is neither landscape nor portrait, for
        // example ORIENTATION_UNDEFINED.
        String deviceOrientation = "";
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            deviceOrientation = "landscape";
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            deviceOrientation = "portrait";
        }
        converted = converted.replace("{DO}", deviceOrientation);

        // The advertising id is sent only when the caller did not opt out and the device does not
        // limit ad tracking. In every other case {IFA} becomes an empty string.
        String ifa = "";
        if (!optOut) {
            if (!AdIdHelper.isLimitAdTracking()) {
                ifa = AdIdHelper.getAdvertisingId();
            } else {
                DebugLog.i("Ad ID is opt-out");
            }
        }
        converted = converted.replace("{IFA}", ifa);

        converted = converted.replace("{UKEY}", ukey);
        // The time is formatted in UTC to the millisecond with a literal Z suffix. A new
        // SimpleDateFormat is made on each call, so no instance of that non-thread-safe class is
        // shared.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        converted = converted.replace("{EXECTIME}", sdf.format(new Date()));
        return converted;
    }

    public ArMacroTracker(Context context, String xml, String ukey, boolean optOut) {
        super(xml);
        this.context = context;
        this.ukey = ukey;
        this.optOut = optOut;
    }

    /**
     * Returns new ProgressTrigger copies with expanded URLs, keeping the name, progress text and
     * cancelled flag. A tracker whose expanded URL fails to parse, or that throws for any other
     * reason, is logged and left out of the result.
     */
    private ArrayList<ProgressTrigger> expandUrls(ArrayList<ProgressTrigger> trackers) {
        ArrayList<ProgressTrigger> array = new ArrayList<>();

        for (ProgressTrigger progressTracker : trackers) {
            try {
                URL eventUrl = progressTracker.getUrl();
                String convertedString = expandMacros(eventUrl.toString());
                eventUrl = new URL(convertedString);

                ProgressTrigger convertedTracker = new ProgressTrigger(progressTracker.getName(), eventUrl,
                        progressTracker.getProgressText());
                convertedTracker.setCancelled(progressTracker.isCancelled());
                array.add(convertedTracker);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    @Override
    public void trackClicks(Map additionalHeaders, TrackingListener listener) {
        ArrayList<URL> array = new ArrayList<>();
        for (URL clickUrl : getClickUrls()) {
            URL trackUrl = null;
            if (clickUrl != null) {
                try {
                    String trackUrlString = clickUrl.toString();
                    trackUrlString = expandMacros(trackUrlString);
                    trackUrl = new URL(trackUrlString);
                    array.add(trackUrl);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }

        // headers
        HashMap<String, String> headers = buildHeaders();
        // Caller headers are copied after the defaults, so a caller key overrides the token
        // header. Only String keys are copied, and their values must be Strings or the cast throws
        // ClassCastException. A null map just means no extra headers.
        if (additionalHeaders == null) {
            additionalHeaders = new HashMap<>();
        }
        for (Object key : additionalHeaders.keySet()) {
            if (key instanceof String) {
                headers.put((String)key, (String)additionalHeaders.get(key));
            }
        }

        // Rewrites the click list in place with the expanded URLs; null and malformed entries drop
        // out of it.
        getClickUrls().clear();
        getClickUrls().addAll(array);
        super.trackClicks(headers, listener);
    }

    @Override
    public void trackProgress(Map additionalHeaders, TrackingListener listener, long contentDuration, float currentTime) {

        // The stored progress triggers are replaced by their expanded copies before super receives
        // them.
        setProgressTrackers(expandUrls(getProgressTrackers()));

        // headers
        HashMap<String, String> headers = buildHeaders();
        if (additionalHeaders == null) {
            additionalHeaders = new HashMap<>();
        }
        for (Object key : additionalHeaders.keySet()) {
            if (key instanceof String) {
                headers.put((String)key, (String)additionalHeaders.get(key));
            }
        }

        super.trackProgress(headers, listener, contentDuration, currentTime);
    }

    @Override
    public void trackEvent(VastEventType eventType, Map additionalHeaders, TrackingListener listener) {
        // Only START, the three quartile events and COMPLETE get their trackers expanded. Any
        // other event type reaches super with its URLs unchanged.
        if (eventType == VastEventType.START) {
            setStartTrackers(expandUrls(getStartTrackers()));
        } else if (eventType == VastEventType.FIRST_QUARTILE) {
            setFirstQuartileTrackers(expandUrls(getFirstQuartileTrackers()));
        } else if (eventType == VastEventType.MIDPOINT) {
            setMidpointTrackers(expandUrls(getMidpointTrackers()));
        } else if (eventType == VastEventType.THIRD_QUARTILE) {
            setThirdQuartileTrackers(expandUrls(getThirdQuartileTrackers()));
        } else if (eventType == VastEventType.COMPLETE) {
            setCompleteTrackers(expandUrls(getCompleteTrackers()));
        }

        // headers
        HashMap<String, String> headers = buildHeaders();
        if (additionalHeaders == null) {
            additionalHeaders = new HashMap<>();
        }
        for (Object key : additionalHeaders.keySet()) {
            if (key instanceof String) {
                headers.put((String)key, (String)additionalHeaders.get(key));
            }
        }

        super.trackEvent(eventType, headers, listener);
    }

    @Override
    public void trackImpressions(Map additionalHeaders, TrackingListener listener) {
        ArrayList<URL> array = new ArrayList<>();
        for (URL impressionUrl : getImpressionUrls()) {
            URL trackUrl = null;
            if (impressionUrl != null) {
                try {
                    String trackUrlString = impressionUrl.toString();
                    trackUrlString = expandMacros(trackUrlString);
                    trackUrl = new URL(trackUrlString);
                    array.add(trackUrl);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }
        // Unlike trackClicks, which changes the returned list in place, this swaps the impression
        // list for a new one.
        setImpressionUrls(array);

        // headers
        HashMap<String, String> headers = buildHeaders();
        if (additionalHeaders == null) {
            additionalHeaders = new HashMap<>();
        }
        for (Object key : additionalHeaders.keySet()) {
            if (key instanceof String) {
                headers.put((String)key, (String)additionalHeaders.get(key));
            }
        }

        super.trackImpressions(headers, listener);
    }

    /**
     * Each tracking call gets a fresh map holding the X-Vamp-Token header, so adding caller
     * headers never affects another request.
     */
    HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Vamp-Token", "YOUR_VAMP_TOKEN");
        return headers;
    }

}
