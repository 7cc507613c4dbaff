/*
 * Holds one parsed video ad and sends its tracking requests as the ad is played and clicked. Each
 * tracking URL is sent as a GET by an HttpRequestTask with no callback, queued through
 * AsyncTaskExecutor. Start, quartile and complete events remove their URLs once sent and move
 * state forward, while mute, pause, resume and unmute URLs stay and are sent on every call.
 * updateProgress must be fed the playback position repeatedly so progress events fire as
 * thresholds are crossed. release empties and nulls the collections, so it comes after the last
 * use of the ad.
 */
package jp.obnotia.vamp.player.model;

import android.content.Context;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import jp.obnotia.vamp.util.CommonUtils;
import jp.obnotia.vamp.util.ProgressParser;
import jp.obnotia.vamp.device.DebugLog;
import jp.obnotia.vamp.player.ad.AsyncTaskExecutor;
import jp.obnotia.vamp.player.ad.HttpRequestTask;
import jp.obnotia.vamp.player.ad.PlayerUtils;

public class VideoAd implements Serializable {

    private String videoUrl;
    private String clickThroughUrl;
    private String fallbackUrl;
    private AdOption option = null;
    private AdCreative creative;
    private String adSystem;
    private String cacheNamespace = "";
    private String duration;
    private String clickableText;
    private String imagePath;
    private String adTitle;
    /**
     * Set by fireClickTrackers, so any of the click paths marks the ad clicked.
     */
    private boolean clicked = false;
    private ArrayList<URL> impressionUrls;
    /**
     * Keyed by TrackingEvent.toString(); fireEvent looks URLs up and removes them under the same
     * key.
     */
    private HashMap<String, ArrayList<URL>> trackingEvents;
    private ArrayList<URL> clickTrackingUrls;
    private ArrayList<ProgressEvent> progressEvents;
    private ArrayList<URL> errorUrls;
    private HashMap<String, ArrayList<URL>> extraTrackingUrls;
    private ArrayList<MediaFile> mediaFiles;
    private ArrayList<AdCreative> creatives;
    private ArrayList<ResourceInfo> viewabilityTrackers;
    private AdProgressState state = AdProgressState.NONE;
    private float position = 0;
    /**
     * The last time and percent given to updateProgress; they are the lower bounds of the next
     * threshold check.
     */
    private long currentTime = 0;
    private int currentProgress = 0;

    /**
     * All collections start empty rather than null, so the fire methods and getters work before
     * any data is added.
     */
    public VideoAd() {
        impressionUrls = new ArrayList<>();
        trackingEvents = new HashMap<>();
        clickTrackingUrls = new ArrayList<>();
        progressEvents = new ArrayList<>();
        errorUrls = new ArrayList<>();
        extraTrackingUrls = new HashMap<>();
        mediaFiles = new ArrayList<>();
        creatives = new ArrayList<>();
        viewabilityTrackers = new ArrayList<>();
    }

    /**
     * fire impression URL tracking manually
     */
    public void fireImpression() {
        for (URL url : impressionUrls) {
            sendTracking(url, "impression");
        }
        // 2 回目以降は送信しない
        impressionUrls.clear();
        // creativeView is not removed, so a second call sends no impressions but sends the
        // creativeView URLs again.
        fireEvent(TrackingEvent.CREATIVE_VIEW, false);
        state = AdProgressState.IMPRESSION;
    }

    /**
     * fire MUTE URL tracking manually
     */
    public void fireMute() {
        // removing is false, so each mute resends the same URLs.
        fireEvent(TrackingEvent.MUTE, false);

    }

    /**
     * fire PAUSE URL tracking manually
     */
    public void firePause() {
        fireEvent(TrackingEvent.PAUSE, false);
    }

    /**
     * fire RESUME URL tracking manually
     */
    public void fireResume() {
        fireEvent(TrackingEvent.RESUME, false);
    }

    /**
     * fire UNMUTE URL tracking manually
     */
    public void fireUnmute() {
        fireEvent(TrackingEvent.UNMUTE, false);
    }

    /**
     * open redirect url manually
     *
     * @return If redirect action is successful, true is returned.
     */
    public boolean openRedirect(Context context, String redirectUrl) {
        // A null or empty redirect URL sends no tracking and returns false.
        if (redirectUrl != null && redirectUrl.length() > 0) {
            // clickThrough のトラッキングを送信
            if (clickThroughUrl != null && clickThroughUrl.length() > 0) {
                // A malformed clickThroughUrl is only logged; the click trackers still fire and
                // the redirect still opens.
                try {
                    sendTracking(new URL(clickThroughUrl), "clickThrough");
                } catch (MalformedURLException e) {
                    CommonUtils.logDebug(e.getMessage());
                }
            }
            fireClickTrackers();
            return PlayerUtils.openUrl(context, redirectUrl, false);
        } else {
            DebugLog.log("redirect to: null");
            return false;
        }
    }

    /**
     * track click through URL manually
     */
    public void trackClickThrough() {
        // clickThrough のトラッキングを送信
        if (clickThroughUrl != null && clickThroughUrl.length() > 0) {
            try {
                // Here fireClickTrackers sits inside the try, so a malformed clickThroughUrl skips
                // the click trackers as well.
                sendTracking(new URL(clickThroughUrl), "clickThrough");
                fireClickTrackers();
            } catch (MalformedURLException e) {
                DebugLog.log(e.getMessage());
            }
        }
    }

    /**
     * open click through URL manually
     *
     * @return If redirect action is successful, true is returned.
     */
    public boolean openClickThrough(Context context) {
        // Only the click trackers are sent here; the clickThrough URL is opened, not tracked.
        if (clickThroughUrl != null && clickThroughUrl.length() > 0) {
            // CLICKTHROUGH をオープン
            fireClickTrackers();
            return PlayerUtils.openUrl(context, clickThroughUrl, false);
        } else {
            DebugLog.log("redirect to: null");
            return false;
        }
    }

    private void sendTracking(URL url, String tracked) {
        // The task is always GET, so the empty-string argument goes unused; with a null callback
        // the response and any error are discarded.
        AsyncTaskExecutor.executeTask(new HttpRequestTask(url, null), new String[]{""});
        DebugLog.log("Tracking[" + tracked + "]");
    }

    /**
     * Click trackers are not cleared, so every click sends them again; clicked becomes true even
     * when the list is empty.
     */
    private void fireClickTrackers() {
        for (URL url : clickTrackingUrls) {
            sendTracking(url, "click");
        }
        clicked = true;
    }

    public void fireComplete() {
        // removing is true, so completion URLs are sent once; state is set even when no URLs were
        // registered.
        fireEvent(TrackingEvent.COMPLETE, true);
        state = AdProgressState.COMPLETE;
    }

    public void fireFirstQuartile() {
        fireEvent(TrackingEvent.FIRST_QUARTILE, true);
        state = AdProgressState.FIRST_QUARTILE;
    }

    public void fireMidpoint() {
        fireEvent(TrackingEvent.MIDPOINT, true);
        state = AdProgressState.MIDPOINT;
    }

    public void fireStart() {
        fireEvent(TrackingEvent.START, true);
        state = AdProgressState.START;
    }

    public void fireThirdQuartile() {
        fireEvent(TrackingEvent.THIRD_QUARTILE, true);
        state = AdProgressState.THIRD_QUARTILE;
    }

    public String getAdSystem() {
        return adSystem;
    }

    public void setPosition(float position) {
        this.position = position;
    }

    public void updateProgress(long currentTimeMills, int percentProgress) {
        // progress 判定
        if (currentTimeMills > this.currentTime) {
            for (ProgressEvent ev : progressEvents) {
                // An event fires when its offset lies in (previous time, new time]: previous 4000,
                // new 5200 and offset 5000 fire; a next call at 6000 does not, as 5000 > 5200 is
                // false.
                if (ev.timeOffsetMs > currentTime && currentTimeMills >= ev.timeOffsetMs) {
                    sendTracking(ev.url, "progress[" + ev.label + "]");
                }
                // Same rule by percent: previous 20, new 26 and a 25% event fire. An offset left
                // at -1 never passes the greater-than test while the previous value is not
                // negative.
                if (ev.percentOffset > currentProgress && percentProgress >= ev.percentOffset) {
                    sendTracking(ev.url, "progress[" + ev.label + "]");
                }
            }
        }
        this.currentTime = currentTimeMills;
        this.currentProgress = percentProgress;
    }

    public void setVastTag(String location) {

    }

    /**
     * A key with a null list sends nothing, and removal is done even when the key is absent.
     */
    public void fireEvent(TrackingEvent event, boolean removing) {
        if (trackingEvents.containsKey(event.toString())) {
            ArrayList<URL> urls = trackingEvents.get(event.toString());
            if (urls != null) {
                for (URL url : urls) {
                    sendTracking(url, event.toString());
                }
            }
        }
        if (removing) {
            trackingEvents.remove(event.toString());
        }
    }

    /**
     * trackingEvents for view-ability
     */
    public void setViewabilityTrackers(ArrayList<ResourceInfo> viewabilityTrackers) {
        this.viewabilityTrackers = viewabilityTrackers;
    }

    /**
     * set creative
     */
    public void setCreative(AdCreative creative) {
        this.creative = creative;
    }

    /**
     * set option
     */
    public void setOption(AdOption option) {
        this.option = option;
    }

    public void setState(AdProgressState state) {
        this.state = state;
    }

    public void setSkippable(boolean skippable) {
    }

    /**
     * ad title
     */
    public String getAdTitle() {
        return adTitle;
    }

    public void setAdSystem(String adSystem) {
        this.adSystem = adSystem;
    }

    public void setMuted(boolean muted) {
    }

    public AdCreative getCreative() {
        return creative;
    }

    /**
     * set ad title
     *
     * @param adTitle adTitle
     */
    public void setAdTitle(String adTitle) {
        this.adTitle = adTitle;
    }

    public void setFullscreen(boolean fullscreen) {
    }

    /**
     * fallback URL
     */
    public String getFallbackUrl() {
        return fallbackUrl;
    }

    public void setAdSource(String adSource) {
    }

    public void setClosable(boolean closable) {
    }

    /**
     * video URL, or the fallback URL when no video URL is set
     */
    public String getVideoUrl() {
        // Only a null videoUrl falls back; an empty string is returned as is.
        return (videoUrl != null) ? videoUrl : fallbackUrl;
    }

    /**
     * set video URL
     *
     * @param videoUrl video url
     */
    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    /**
     * click-through URL
     */
    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    /**
     * set fallback URL
     *
     * @param fallbackUrl fallbackUrl
     */
    public void setFallbackUrl(String fallbackUrl) {
        this.fallbackUrl = fallbackUrl;
    }

    /**
     * get click through Tracking Urls
     */
    public ArrayList<URL> getClickTrackingUrls() {
        return clickTrackingUrls;
    }

    /**
     * set click-through URL
     *
     * @param clickThroughUrl click-Through Url
     */
    public void setClickThroughUrl(String clickThroughUrl) {
        this.clickThroughUrl = clickThroughUrl;
    }

    /**
     * creatives
     */
    public ArrayList<AdCreative> getCreatives() {
        return creatives;
    }

    public void setCreativeType(String type) {
    }

    public float getPosition() {
        return position;
    }

    public void setCampaignId(String id) {
    }

    public String getDuration() {
        return duration;
    }

    public void setAdVerification(String verification) {
    }

    /**
     * end card image path
     */
    public String getImagePath() {
        return imagePath;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    /**
     * error URLs
     */
    public ArrayList<URL> getErrorUrls() {
        return errorUrls;
    }

    /**
     * end card image path
     */
    public void setImagePath(String path) {
        this.imagePath = path;
    }

    /**
     * impression urls
     */
    public ArrayList<URL> getImpressionUrls() {
        return impressionUrls;
    }

    /**
     * set clickable text
     *
     * @param value clickable text
     */
    public void setClickableText(String value) {
        this.clickableText = value;
    }

    /**
     * namespace of the ad's files in the disk cache
     */
    public String getCacheNamespace() {
        return cacheNamespace;
    }

    public void setLanguage(String language) {
    }

    /**
     * clickable text
     */
    public String getClickableText() {
        return clickableText;
    }

    public void setAdvertiserName(String advertiserName) {
    }

    /**
     * media files
     */
    public ArrayList<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public AdOption getOption() {
        return option;
    }

    /**
     * get each progress events
     *
     * @return ArrayList<VideoAd.ProgressEvent>
     * @see jp.obnotia.vamp.player.model.VideoAd.ProgressEvent
     */
    public ArrayList<ProgressEvent> getProgressEvents() {
        return progressEvents;
    }

    public HashMap<String, ArrayList<URL>> getTrackingEvents() {
        return trackingEvents;
    }

    public AdProgressState getState() {
        return state;
    }

    public ArrayList<ResourceInfo> getViewabilityTrackers() {
        return viewabilityTrackers;
    }

    public boolean isClicked() {
        return clicked;
    }

    public boolean isCompleted() {
        // Enum compareTo follows declaration order, so COMPLETE and any state declared after it
        // count as completed.
        return state.compareTo(AdProgressState.COMPLETE) >= 0;
    }

    public boolean isBeforeStart() {
        // True for any state declared before START, including the initial NONE when NONE comes
        // first.
        return state.compareTo(AdProgressState.START) < 0;
    }

    /**
     * Each collection is checked for null, so repeated calls do nothing more; later tracking or
     * progress calls would meet null collections.
     */
    public void release() {
        if (impressionUrls != null) {
            impressionUrls.clear();
            impressionUrls = null;
        }
        if (trackingEvents != null) {
            trackingEvents.clear();
            trackingEvents = null;
        }
        if (clickTrackingUrls != null) {
            clickTrackingUrls.clear();
            clickTrackingUrls = null;
        }
        if (progressEvents != null) {
            progressEvents.clear();
            progressEvents = null;
        }
        if (errorUrls != null) {
            errorUrls.clear();
            errorUrls = null;
        }
        if (extraTrackingUrls != null) {
            extraTrackingUrls.clear();
            extraTrackingUrls = null;
        }
        if (mediaFiles != null) {
            mediaFiles.clear();
            mediaFiles = null;
        }
        if (creatives != null) {
            creatives.clear();
            creatives = null;
        }
        if (viewabilityTrackers != null) {
            viewabilityTrackers.clear();
            viewabilityTrackers = null;
        }
    }

    /**
     * A progress tracking URL whose label is parsed either as a millisecond time offset or as a
     * percent; the other offset keeps -1 so updateProgress never fires it on that axis.
     */
    public static class ProgressEvent implements Serializable {

        private long timeOffsetMs = -1;
        private float percentOffset = -1.0f;
        private String label;
        private URL url;

        public ProgressEvent(String label, URL url) {
            this.label = label;
            this.url = url;
            try {
                if (ProgressParser.isTimeOffset(label)) {
                    timeOffsetMs = ProgressParser.parseTimeOffset(label).intValue();
                } else if (ProgressParser.isPercentOffset(label)) {
                    // A percent label such as "50%" becomes 50.0 after the % sign is removed.
                    percentOffset = Float.parseFloat(label.replace("%", ""));
                } else {
                    CommonUtils.logDebug("progress parse err.");
                }
            } catch (Exception e) {
                // A label that fails to parse leaves both offsets at -1, so the event is never
                // sent.
                CommonUtils.logDebug("progress parse err.");
            }
        }
    }
}
