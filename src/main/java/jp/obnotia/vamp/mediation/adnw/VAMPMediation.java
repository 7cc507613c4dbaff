/*
 * Plays this SDK's own VAST ads through VAMPPlayer and turns the player's events into RewardedAd
 * results. loadAd builds a fresh player whose PlayerListener reports the load: at once for a plain
 * ad, or, for a VAMP-AR ad, only after loadArContent has fetched and parsed the same VAST, every
 * failure of which still ends in onArContent(null). During a show, play, completion and close
 * become actions 64, 4 and 8, and beacons go to trackBeacon. When AR content exists, onShowEndCard
 * gives an ArEndCard whose EndCardListener reports clicks (512) and closes the player. arContent
 * and vastAd are cleared on each load and on release.
 */
package jp.obnotia.vamp.mediation.adnw;

import android.os.Build;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jp.obnotia.vamp.AdResult;
import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.VAMPPrivacySettings;
import jp.obnotia.vamp.ar.ArContent;
import jp.obnotia.vamp.ar.ArEndCard;
import jp.obnotia.vamp.ar.ArException;
import jp.obnotia.vamp.ar.ArObject;
import jp.obnotia.vamp.ar.ArResult;
import jp.obnotia.vamp.device.DebugLog;
import jp.obnotia.vamp.device.RequestParams;
import jp.obnotia.vamp.http.HttpResponse;
import jp.obnotia.vamp.http.HttpTask;
import jp.obnotia.vamp.player.EndCard;
import jp.obnotia.vamp.player.VAMPPlayer;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerListener;
import jp.obnotia.vamp.player.ad.PlayerUtils;
import jp.obnotia.vamp.request.VastAd;
import jp.obnotia.vamp.request.VastError;
import jp.obnotia.vamp.request.VastEventType;
import jp.obnotia.vamp.util.CommonUtils;

/**
 * The adapter of the SDK's own network ("VAMP"): the entry's adParams is the URL of its VAST,
 * which VAMPPlayer loads and plays. A VAMP-AR ad (AdSystem "VAMP-AR") also gets its AR content from
 * the same VAST before the load is reported: the player then sends its beacons here, to the
 * content's tracker, and its end card is an ArEndCard.
 */
public class VAMPMediation extends RewardedAd {

    /**
     * Trimmed adParams; a null adParams stays null.
     */
    private String vastUrl;
    /**
     * Replaced on each loadAd and nulled by release; isLoaded throws while it is null.
     */
    private VAMPPlayer player;
    /**
     * Set only by onArContent; when non-null, beacons go to its tracker and the end card is AR.
     */
    private ArContent arContent;
    /**
     * The VAST parsed by loadArContent; it is the beacon tracker when there is no AR content.
     */
    private VastAd vastAd;

    @Override
    void init(String adParams, JSONObject params) {
        // The null check keeps trim() from running on a missing adParams.
        this.vastUrl = adParams == null ? adParams : adParams.trim();
        DebugLog.log(getNetworkName() + " SDK ver." + getSdkVersion() + " vast:" + this.vastUrl);
    }

    @Override
    boolean isSupported() {
        // isLoadable combines this with isSdkAvailable, so on an older OS load() fails at once
        // with action 16.
        return Build.VERSION.SDK_INT >= VAMP.SupportedOSVersion();
    }

    @Override
    public String getNetworkName() {
        return "VAMP";
    }

    @Override
    public String getSdkVersion() {
        return VAMP.SDKVersion();
    }

    @Override
    boolean isSdkAvailable() {
        // The network is this SDK itself.
        return true;
    }

    @Override
    boolean isLoaded() throws CallBeforeAllocException {
        // Before the first load or after release there is no player: isReady turns this into
        // false, and show turns it into action 256.
        if (this.player == null) {
            throw new CallBeforeAllocException();
        }
        return this.player.isReady();
    }

    @Override
    boolean loadAd() {
        // Only one player is held; the previous ad's AR state is dropped so it can't reach this
        // ad's beacons or end card.
        if (this.player != null) {
            this.player.destroy();
        }
        this.arContent = null;
        this.vastAd = null;
        this.player = new VAMPPlayer(this.activity);
        this.player.setPlayerListener(new PlayerListener());
        // Returning true means a load can fail only through PlayerListener.onFail or the timeout.
        this.player.loadVAST(this.vastUrl, null);
        // Success or failure arrives later through PlayerListener.
        return true;
    }

    @Override
    void showAd() throws CallBeforeAllocException {
        if (!isLoaded()) {
            // show catches this and reports action 256 with the message.
            throw new CallBeforeAllocException("onShow error. Check if the ad has been loaded successfully.");
        }
        this.player.show(this.activity);
    }

    @Override
    void release() {
        if (this.player != null) {
            this.player.destroy();
            this.player = null;
        }
        this.arContent = null;
        this.vastAd = null;
    }

    /**
     * Reads the AR content of a VAMP-AR ad from its VAST, fetched as the player fetches it, then
     * reports the load. Without content the ad still plays, with no AR end card, and its beacons
     * are tracked through the VAST.
     */
    private void loadArContent() {
        try {
            // The VAST URL gets the same macro expansion as the player's request; a null or
            // malformed URL throws here and is caught below as no content.
            URL url = PlayerUtils.replaceUrlMacros(this.activity, new URL(this.vastUrl));
            HttpTask task = new HttpTask(url, "GET", new HttpTask.Callback() {
                @Override
                public void onSuccess(HttpResponse response) {
                    // A non-200 answer, such as 404, means no AR content, not a failed load.
                    if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        onArContent(null);
                        return;
                    }
                    VastAd.load(response.getBody(), new VastAd.VastAdListener() {
                        @Override
                        public void onAdLoaded(VastAd vastAd, VastError vastError) {
                            VAMPMediation.this.vastAd = vastAd;
                            // A DENIED consent status is passed on as opt-out.
                            boolean optOut = VAMPPrivacySettings.getConsentStatus() == VAMPPrivacySettings.ConsentStatus.DENIED;
                            onArContent(ArContent.create(activity, vastAd, optOut));
                        }
                    });
                }

                @Override
                public void onCancelled() {
                    onArContent(null);
                }

                @Override
                public void onError(Exception exception) {
                    onArContent(null);
                }
            });
            CommonUtils.executeTask(task);
        } catch (Exception e) {
            onArContent(null);
        }
    }

    private void onArContent(ArContent content) {
        if (content == null) {
            DebugLog.w(buildLogMessage("AR content not found.", (Object[]) null));
        }
        this.arContent = content;
        // Reported as loaded with or without content; if the fetch outlasted the timeout,
        // sendResult drops this because the load has already ended.
        sendResult(new AdResult(128, getNetworkName()));
    }

    /**
     * Hands a VAMP-AR beacon, or the AR click, to the content's tracker, which expands its macros,
     * or to the VAST when there is no content.
     */
    private void trackBeacon(String beacon, Map<String, String> params) {
        // Both can't be null here: onSendBeacon checks them, and an end card, so a click, exists
        // only with arContent.
        VastAd tracker = this.arContent != null ? this.arContent.getVast() : this.vastAd;
        Map<String, String> headers = new HashMap<>();
        VastAd.TrackingListener listener = new VastAd.TrackingListener() {
            @Override
            public void onTrackingFailed(URL url, VastError vastError) {
                if (vastError != null) {
                    DebugLog.w(buildLogMessage("Tracking failed: " + url + " " + vastError.getMessage(), (Object[]) null));
                }
            }
        };
        switch (beacon) {
            case "impression":
                tracker.trackImpressions(headers, listener);
                break;
            case "click":
                tracker.trackClicks(headers, listener);
                break;
            case "start":
                tracker.trackEvent(VastEventType.START, headers, listener);
                break;
            case "firstQuartile":
                tracker.trackEvent(VastEventType.FIRST_QUARTILE, headers, listener);
                break;
            case "midpoint":
                tracker.trackEvent(VastEventType.MIDPOINT, headers, listener);
                break;
            case "thirdQuartile":
                tracker.trackEvent(VastEventType.THIRD_QUARTILE, headers, listener);
                break;
            case "complete":
                tracker.trackEvent(VastEventType.COMPLETE, headers, listener);
                break;
            case "progress":
                try {
                    // For example, currentTime "15000" and currentPercentage "50.0" are tracked; a
                    // missing value or null params throws, and the beacon is only logged.
                    long currentTime = Long.parseLong(params.get("currentTime"));
                    float currentPercentage = Float.parseFloat(params.get("currentPercentage"));
                    tracker.trackProgress(headers, listener, currentTime, currentPercentage);
                } catch (Exception e) {
                    DebugLog.error(buildLogMessage("Invalid progress: " + params, (Object[]) null));
                }
                break;
            default:
                // pause, resume, mute and unmute: VastAd keeps no trackers for them.
                DebugLog.debug(buildLogMessage("No trackers for " + beacon, (Object[]) null));
                break;
        }
    }

    /**
     * VAMPPlayer's events as the adapter's results.
     */
    private class PlayerListener implements VAMPPlayerListener {

        @Override
        public void onReceive(Map<String, String> params) {
            // Only the AdSystem "VAMP-AR" needs the extra VAST fetch before the load is reported.
            if ("VAMP-AR".equals(params.get("adsystem"))) {
                loadArContent();
            } else {
                sendResult(new AdResult(128, getNetworkName()));
            }
        }

        @Override
        public void onPlay(Map<String, String> params) {
            // Only the first start of a show is reported.
            if (!initialVideoStart) {
                return;
            }
            // The latch is cleared first, so a second play event for this ad is ignored.
            initialVideoStart = false;
            // Resets rewarded, so a completion from an earlier show can't earn this close a
            // reward.
            handleVideoStart();
            sendResult(new AdResult(64, getNetworkName()));
        }

        @Override
        public void onComplete(Map<String, String> params) {
            if (!initialVideoComplete) {
                return;
            }
            initialVideoComplete = false;
            // rewarded must be set before action 4 is sent, as sendResult passes it on only when
            // rewarded is true; the close that follows then carries the reward.
            handleVideoComplete();
            sendResult(new AdResult(4, getNetworkName()));
        }

        @Override
        public void onClose(Map<String, String> params, boolean hasError, boolean rewarded) {
            // The player's hasError and rewarded flags are not used; the reward follows from
            // whether onComplete came first.
            sendResult(new AdResult(8, getNetworkName()));
        }

        @Override
        public void onFail(Map<String, String> params, VAMPPlayerError error) {
            // A failure while a load runs lets mediation go on to the next network.
            int action = isLoading() ? 16 : 256;
            // String.valueOf gives "null" when the player reports no error object.
            sendResult(new AdResult(action, getNetworkName(), VAMPError.ADNETWORK_ERROR,
                    new RequestParams().setMessage(String.valueOf(error))));
        }

        @Override
        public EndCard onShowEndCard(Map<String, String> params) {
            // Without AR content no end card is built here.
            if (arContent == null) {
                return null;
            }
            try {
                ArEndCard endCard = new ArEndCard(activity, new ArObject(arContent, null));
                endCard.setListener(new EndCardListener());
                return endCard;
            } catch (ArException e) {
                DebugLog.error(buildLogMessage(e.getMessage(), (Object[]) null));
                return null;
            }
        }

        @Override
        public void onSendBeacon(String url, Map<String, String> params) {
            // Plain ads leave both null, so their beacons are not tracked here.
            if (arContent != null || vastAd != null) {
                trackBeacon(url, params);
            }
        }
    }

    /**
     * The AR end card's results: a click, an error, and its close, which also closes the player.
     */
    private class EndCardListener implements ArEndCard.ArEndCardListener {

        @Override
        public void onOpenLink() {
            // The click is tracked before action 512 is sent; null params are enough, as only
            // "progress" reads them.
            trackBeacon("click", null);
            sendResult(new AdResult(512, getNetworkName()));
        }

        @Override
        public void onError(ArResult error) {
            DebugLog.error(buildLogMessage("AR error: " + error.getCode() + " " + error.getMessage(), (Object[]) null));
        }

        @Override
        public void onClose() {
            // The player may already have been released.
            if (player != null) {
                player.close();
            }
        }
    }
}
