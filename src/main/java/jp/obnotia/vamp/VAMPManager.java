/*
 * Drives one rewarded-ad placement through a load-and-show cycle. load() checks preconditions,
 * waits for a user-consent check and an advertising ID fetch, then requests a mediation response
 * over HTTP, builds one RewardedAd per entry and loads them in order through loadAdAt, falling
 * back to the next on failure. The manager acts as each ad's EventListener, moves its state from
 * IDLE through LOADING and LOADED to SHOWING, forwards events to a VAMPManagerListener and reports
 * analytic events through AppInfoCollector. A loaded ad expires after 55 minutes by timer.
 * Frequency caps are static per placement, shared by all managers, guarded by one lock and
 * persisted to the "jp.obnotia.vamp" preferences under keys suffixed with the placement id.
 */
package jp.obnotia.vamp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import common.util.text.builder.TextBuilder;
import jp.obnotia.vamp.VAMP.VAMPState;
import jp.obnotia.vamp.device.AdEvent;
import jp.obnotia.vamp.device.AdvertisingId;
import jp.obnotia.vamp.device.AppInfoCollector;
import jp.obnotia.vamp.device.DebugLog;
import jp.obnotia.vamp.device.HttpTask;
import jp.obnotia.vamp.device.RequestParams;
import jp.obnotia.vamp.mediation.adnw.RewardedAd;
import jp.obnotia.vamp.util.CommonUtils;

/**
 * Each instance owns its ad list, current index and expiration timer. Only the static frequency
 * caps and consent flag are guarded by the shared lock.
 */
class VAMPManager implements RewardedAd.EventListener {

    /**
     * Changed only through setState, which accepts a step to the next ordinal or a return to IDLE.
     */
    VAMPState state = VAMPState.IDLE;

    Activity activity;
    String locationId;
    private VAMPManagerListener listener;
    /**
     * Holds the built ads in mediation-response order. adIndex points at the ad currently loading
     * or loaded, and show() displays that one.
     */
    private @NonNull ArrayList<RewardedAd> ads = new ArrayList<>();
    private int adIndex = 0;

    /**
     * Static, so one location is shared by every manager. It is passed unchanged to
     * UrlBuilder.buildRequestUrl and may be null.
     */
    private static Double latitude;
    private static Double longitude;
    /**
     * Per-ad load timeout, clamped to 5..60 by setTimeoutSeconds and turned into milliseconds in
     * requestAd.
     */
    private static int timeoutSeconds = 15;

    /**
     * Guards writes to frequencyCaps, the FrequencyCap objects in it and consentRequired across
     * all managers.
     */
    private static final Object lock = new Object();

    /**
     * At most one expiration timer is pending. It is replaced in onLoadSuccess and cancelled by
     * reset and just before an ad is shown.
     */
    private Timer expirationTimer = null;
    private ExpirationTimerTask expirationTask = null;

    /**
     * Keyed by trimmed placement id. Static, so a cap set before any manager exists is picked up
     * later by setLocationId.
     */
    private static HashMap<String, FrequencyCap> frequencyCaps = new HashMap<>();

    /**
     * Written by the consent callback in load() and read by requestAd to choose the consent status
     * and the static-URL path.
     */
    private static boolean consentRequired;


    /**
     * The listener may be null, and every callback checks it before use.
     */
    VAMPManager(Activity activity, @Nullable VAMPManagerListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * For example, ("jp.obnotia.vamp.frequencycap.timelimit", "abc") gives
     * "jp.obnotia.vamp.frequencycap.timelimit.abc".
     */
    private static String joinKey(String key, String locationId) {
        return key + "." + locationId;
    }

    /**
     * The placement id is always filled in. Network name and seq id are added only when an ad
     * exists, so precondition failures reported with a null ad carry the placement id alone.
     */
    private VAMPAd toVampAd(RewardedAd ad) {
        VAMPAd vampAd = new VAMPAd();
        vampAd.setPlacementId(locationId);
        if (ad != null) {
            vampAd.setAdnwName(ad.getAdnwName());
            vampAd.setSeqId(ad.getSeqId());
        }
        return vampAd;
    }

    /**
     * Removes every key in the shared preferences file, so stored caps of all placements go, and
     * then empties the in-memory cap map. A null context only logs an error.
     */
    static void clearPreferences(Context context) {
        String message = null;

        if (context == null) {
            message = "context is null.";
        } else {
            SharedPreferences preferences = context.getSharedPreferences("jp.obnotia.vamp", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            Map<String, ?> entries = preferences.getAll();
            // When the file is already empty, no edit is applied.
            if (entries.size() > 0) {
                for (String key : entries.keySet()) {
                    editor.remove(key);
                }
                editor.apply();
            }

            synchronized (lock) {
                frequencyCaps.clear();
            }
        }

        if (message != null) {
            DebugLog.error(message);
        }
    }

    /**
     * Drops the four stored cap values for one placement and its in-memory cap. The id is trimmed
     * first, so " abc " and "abc" name the same placement; an empty id after trimming only logs.
     */
    static void clearFrequencyCap(Context context, String locationId) {
        String message = null;

        if (context == null) {
            message = "context is null";
        } else if (locationId == null) {
            message = "placementId is null.";
        } else {
            locationId = locationId.trim();
            if (!locationId.isEmpty()) {
                SharedPreferences preferences = context.getSharedPreferences("jp.obnotia.vamp", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                // Two keys differ only by a trailing "s": "impressions" holds the limit and
                // "impression" holds the count shown so far.
                editor.remove(joinKey("jp.obnotia.vamp.frequencycap.impressions", locationId));
                editor.remove(joinKey("jp.obnotia.vamp.frequencycap.timelimit", locationId));
                editor.remove(joinKey("jp.obnotia.vamp.frequencycap.starttime", locationId));
                editor.remove(joinKey("jp.obnotia.vamp.frequencycap.impression", locationId));
                editor.apply();

                synchronized (lock) {
                    frequencyCaps.remove(locationId);
                }
            } else {
                message = "placementId is empty.";
            }
        }

        if (message != null) {
            DebugLog.error(message);
        }
    }

    /**
     * Validates the input and records the limits in memory only; show() writes them to
     * preferences. For example, (" abc ", 3, 60) stores limit 3 and time limit 60 under "abc",
     * while a time limit of 0 or 1441, or a limit of 0, is rejected with a logged error.
     */
    static void setFrequencyCap(String locationId, int impressionLimit, int timeLimit) {
        String message = null;

        if (locationId == null) {
            message = "placementId is null.";
        } else {
            locationId = locationId.trim();
            if (locationId.isEmpty()) {
                message = "placementId is empty.";
            } else if (impressionLimit < 1) {
                message = "impressions must not be less than 1.";
            } else if (timeLimit < 1 || timeLimit > 1440) {
                message = "minutes must be an integer between 1 and 1440.";
            } else {
                FrequencyCap frequencyCap = frequencyCaps.get(locationId);
                // An existing cap is reused only if it has counted no impressions yet; once
                // anything has been shown, clearFrequencyCap must run first.
                if (frequencyCap != null) {
                    if (frequencyCap.getImpressions() > 0) {
                        message =
                                "FrequencyCap has already been set. Please call clearFrequencyCap method before call this method.";
                    }
                } else {
                    frequencyCap = new FrequencyCap();
                }
                if (message == null) {
                    synchronized (lock) {
                        frequencyCap.setImpressionLimit(impressionLimit);
                        frequencyCap.setTimeLimit(timeLimit);
                        frequencyCaps.put(locationId, frequencyCap);
                    }
                }
            }
        }

        if (message != null) {
            DebugLog.error(message);
        }
    }

    void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Trims and stores the placement id. With an activity set, it ensures a cap entry exists and
     * loads all four values from preferences into it.
     */
    void setLocationId(String locationId) {
        if (locationId == null) {
            DebugLog.error("locationId is null.");
            return;
        }

        this.locationId = locationId.trim();
        if (this.activity != null) {
            FrequencyCap frequencyCap = frequencyCaps.get(this.locationId);
            SharedPreferences preferences =
                    this.activity.getSharedPreferences("jp.obnotia.vamp", Context.MODE_PRIVATE);
            synchronized (lock) {
                if (frequencyCap == null) {
                    frequencyCap = new FrequencyCap();
                    frequencyCaps.put(this.locationId, frequencyCap);
                }

                // Stored values replace whatever the in-memory cap held, and a key that was never
                // written reads as 0.
                if (preferences != null) {
                    frequencyCap.setImpressionLimit(preferences.getInt(joinKey(
                            "jp.obnotia.vamp.frequencycap.impressions",
                            this.locationId), 0));
                    frequencyCap.setTimeLimit(preferences.getInt(joinKey(
                            "jp.obnotia.vamp.frequencycap.timelimit",
                            this.locationId), 0));
                    frequencyCap.setImpressions(preferences.getInt(joinKey(
                            "jp.obnotia.vamp.frequencycap.impression",
                            this.locationId), 0));
                    frequencyCap.setStartTime(preferences.getLong(joinKey(
                            "jp.obnotia.vamp.frequencycap.starttime",
                            this.locationId), 0));
                }
            }
        }
    }

    /**
     * Repeating the current state and any jump of more than one ordinal are ignored silently. For
     * example, from the state at ordinal 1 only the state at ordinal 2 or IDLE is accepted.
     */
    void setState(VAMPState newState) {
        VAMPState oldState = state;
        if (newState == oldState
                || (newState != VAMPState.IDLE && newState.ordinal() != oldState.ordinal() + 1)) {
            return;
        }

        // The listener is told before the field changes, so inside onStateChanged the state field
        // still holds oldState.
        if (listener != null) {
            listener.onStateChanged(oldState, newState);
        }
        state = newState;
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure. Each failure logs, then
     * calls onFail, which notifies onFailed and resets the manager, and returns false. Only the
     * parameter failures are also sent through reportError.
     */
    boolean checkAvailability(Activity activity, String placementId) {

        String message;
        boolean result = true;

        // Compares the running API level with the minimum from VAMP.SupportedOSVersion().
        if (Build.VERSION.SDK_INT < VAMP.SupportedOSVersion()) {
            message = TextBuilder.builder("Supported API is ")
                    .append(VAMP.SupportedOSVersion())
                    .append(" or higher.")
                    .toString();
            DebugLog.error(message);
            onFail(null,
                    VAMPError.NOT_SUPPORTED_OS_VERSION,
                    TextBuilder.params(message));
            return false;
        }

        if (activity == null) {
            message = "VAMP must have activity instance.";
            DebugLog.error(message);
            onFail(null,
                    VAMPError.INVALID_PARAMETER,
                    TextBuilder.params(message));
            reportError(VAMPError.INVALID_PARAMETER, message, "isVAMPAvailable");
            return false;
        }

        if (activity.isFinishing()) {
            message = "Parent activity of VAMP have finished.";
            DebugLog.error(message);
            onFail(null,
                    VAMPError.INVALID_PARAMETER,
                    TextBuilder.params(message));
            reportError(VAMPError.INVALID_PARAMETER, message, "isVAMPAvailable");
            return false;
        }

        // Both the internet and network-state permissions must be granted, or the request cannot
        // run.
        int internetCode = activity.checkCallingOrSelfPermission("android.permission.INTERNET");
        int networkCode = activity.checkCallingOrSelfPermission(
                "android.permission.ACCESS_NETWORK_STATE");
        // Both permissions are required.
        if (internetCode != PackageManager.PERMISSION_GRANTED
                || networkCode != PackageManager.PERMISSION_GRANTED) {
            message = "android.permission.INTERNET or android.permission.ACCESS_NETWORK_STATE " +
                    "missing in AndroidManifest.";
            DebugLog.error(message);
            onFail(null, VAMPError.SETTING_ERROR, TextBuilder.params(message));
            return false;
        }

        if (!CommonUtils.isNetworkConnected(activity)) {
            message = "Need network connection.";
            DebugLog.error(message);
            onFail(null, VAMPError.NEED_CONNECTION, TextBuilder.params(message));
            return false;
        }

        // Fails when the advertising ID service cannot be used, which the message ties to Google
        // Play services.
        if (!AdvertisingId.isAvailable()) {
            message = "Please get the Google Play services SDK to show ads.";
            DebugLog.error(message);
            onFail(null, VAMPError.SETTING_ERROR, TextBuilder.params(message));
            return false;
        }

        // The id is not trimmed here; setLocationId has already trimmed it.
        if (placementId == null || placementId.isEmpty()) {
            message = "locationId is not set.";
            DebugLog.error(message);
            onFail(null,
                    VAMPError.INVALID_PARAMETER,
                    TextBuilder.params(message));
            reportError(VAMPError.INVALID_PARAMETER,
                    message,
                    "isVAMPAvailable");
            return false;
        }

        return result;
    }

    /**
     * Sends an error event for this placement. The phase is Showing only while SHOWING and Loading
     * in every other state, and the error's enum name becomes the error code when an error is
     * given.
     */
    private void reportError(VAMPError error, String errorMessage, String method) {
        AdEvent event = new AdEvent();
        event.setPlacementId(locationId);
        AdEvent.Phase phase = AdEvent.Phase.Loading;
        if (state == VAMPState.LOADING) {
            phase = AdEvent.Phase.Loading;
        } else if (state == VAMPState.SHOWING) {
            phase = AdEvent.Phase.Showing;
        }
        event.setPhase(phase);
        event.setErrorMessage(errorMessage);
        event.setMethod(method);
        if (error != null) {
            event.setErrorCode(error.name());
        }
        AppInfoCollector.getInstance().send(activity, event);
    }

    /**
     * Called on the main looper by ExpirationTimerTask. The listener hears onExpired only if an ad
     * is still LOADED. The event carries the first ad's seq id, and then everything is reset.
     */
    void expire() {
        if (listener != null && state == VAMPState.LOADED) {
            listener.onExpired(locationId);
        }

        RewardedAd ad = ads.size() > 0 ? this.ads.get(0) : null;
        reportAdEvent(ad, "Expire", "onExpire");
        reset();
    }

    /**
     * Moves the state to IDLE first, so the listener sees the change before ads are destroyed and
     * the timer is stopped.
     */
    void reset() {
        setState(VAMPState.IDLE);
        releaseAds();
        cancelExpirationTimer();
    }

    private void releaseAds() {
        // Destroys every built ad, not only the current one, so no network object outlives the
        // cycle.
        for (RewardedAd ad : ads) {
            ad.destroy();
        }
        ads.clear();
    }

    private void cancelExpirationTimer() {
        if (expirationTimer != null) {
            expirationTimer.cancel();
            expirationTimer = null;
        }
        if (expirationTask != null) {
            expirationTask.cancel();
            expirationTask = null;
        }
    }

    boolean isLoaded() {
        return state == VAMPState.LOADED;
    }

    /**
     * Clamps into 5..60: for example 3 becomes 5, 90 becomes 60 and 20 stays 20.
     */
    static void setTimeoutSeconds(int timeoutSeconds) {
        int lowerLimit = 5;
        int higherLimit = 60;
        VAMPManager.timeoutSeconds =
                Math.min(Math.max(lowerLimit, timeoutSeconds), higherLimit);
    }

    /**
     * Ignored while LOADING or SHOWING. From LOADED it drops back to IDLE and starts again, and
     * the old ads stay in the list until a new response makes requestAd release them.
     */
    void load() {
        if (state == VAMPState.LOADING) {
            DebugLog.info("load() has already been called. The current vampState is LOADING.");
            return;
        }
        if (state == VAMPState.SHOWING) {
            DebugLog.info("load() has already been called. The current vampState is SHOWING.");
            return;
        }

        setState( VAMPState.IDLE );
        if (!this.checkAvailability(activity, locationId)) {
            return;
        }

        // LOADING is set before the asynchronous consent check, so a second load() during the wait
        // returns early.
        setState(VAMPState.LOADING);
        VAMPPrivacySettings.checkUserConsent(activity, new VAMPPrivacySettings.UserConsentListener() {
            @Override
            public void onRequired(boolean required) {
                synchronized (lock) {
                    VAMPManager.consentRequired = required;
                }
                // The advertising ID result is not read; requestAd runs whether info is null or
                // not.
                AdvertisingId.fetch(VAMPManager.this.activity, new AdvertisingId
                        .AdvertisingIdListener() {
                    @Override
                    public void onLoaded(@Nullable AdvertisingIdClient.Info info) {
                        VAMPManager.this.requestAd();
                    }
                });
            }
        });
    }

    /**
     * Builds the request URL from display size, orientation, consent and child-directed settings,
     * and runs it on an HttpTask. The response callbacks build the ads and start loading the first
     * one.
     */
    private void requestAd() {
        DebugLog.debug("Start requestAd.");

        boolean isTestMode = VAMP.isTestMode();

        int displayW = 0;
        int displayH = 0;
        String displayFormat = "";
        if (activity != null) {
            Resources res = activity.getResources();
            DisplayMetrics metrics = res.getDisplayMetrics();
            float density = metrics.density;
            // Converts pixels to density-independent units, rounded half up. For example, 1080 px
            // at density 2.625 gives 411.43 + 0.5, which truncates to 411.
            displayW = (int) (metrics.widthPixels / density + 0.5f);
            displayH = (int) (metrics.heightPixels / density + 0.5f);

            int displayOrientation = res.getConfiguration().orientation;
            // Orientations other than landscape and portrait leave the format as an empty string.
            displayFormat =
                    displayOrientation == Configuration.ORIENTATION_LANDSCAPE
                            ? "landscape"
                            : displayOrientation == Configuration.ORIENTATION_PORTRAIT
                            ? "portrait" : "";
        }

        // DENIED when consent is required, otherwise UNKNOWN.
        VAMPPrivacySettings.ConsentStatus consentStatus = consentRequired
                ? VAMPPrivacySettings.ConsentStatus.DENIED
                : VAMPPrivacySettings.ConsentStatus.UNKNOWN;

        VAMPPrivacySettings.ChildDirected childDirected =
                VAMPPrivacySettings.getChildDirected();
        // An explicit TRUE is kept. Otherwise an under-age answer of TRUE or FALSE replaces the
        // value, and any other answer leaves it as read.
        if (childDirected != VAMPPrivacySettings.ChildDirected.TRUE) {
            if (VAMPPrivacySettings.underAgeOfConsent()
                    == VAMPPrivacySettings.UnderAgeOfConsent.TRUE) {
                childDirected = VAMPPrivacySettings.ChildDirected.TRUE;
            } else if (VAMPPrivacySettings.underAgeOfConsent()
                    == VAMPPrivacySettings.UnderAgeOfConsent.FALSE) {
                childDirected = VAMPPrivacySettings.ChildDirected.FALSE;
            }
        }

        String url;
        // When consent is required and UrlBuilder reports a static URL for this placement, a fixed
        // JSON address containing only the placement id is requested instead of the parameterized
        // URL.
        if (consentRequired && UrlBuilder.usesStaticUrl(locationId, activity)) {
            if (UrlBuilder.usesStaticUrl(locationId, activity)) {
                url = String.format("https://static-ads.example/adid/%s.json", locationId);
            } else {
                url = null;
            }
        } else {
            // Any exception while building the URL ends the load through onFail with UNKNOWN, and
            // no request is sent.
            try {
                url = UrlBuilder.buildRequestUrl(activity,
                        locationId,
                        latitude,
                        longitude,
                        isTestMode,
                        consentStatus,
                        childDirected,
                        displayW,
                        displayH,
                        displayFormat);
            } catch (Exception e) {
                onFail(null, VAMPError.UNKNOWN, new RequestParams());
                return;
            }
        }

        HttpTask task = new HttpTask(url, new HttpTask.ResultListener() {
            @Override
            public void onCancelled() {

            }

            @Override
            public void onError(Exception error, int responseCode, String responseString) {
                String errorMessage = "HTTP request failed.";
                DebugLog.warn(errorMessage);
                onFail(null,
                        VAMPError.SERVER_ERROR,
                        TextBuilder.params(errorMessage));
            }

            @Override
            public void onSuccess(int responseCode, String responseString) {
                DebugLog.debug("HTTP request succeeded.");

                // Only 200 counts as success; for example a 204 or 500 still arriving in onSuccess
                // fails with SERVER_ERROR and the code in the message.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    String message = "responseCode:" + responseCode;
                    DebugLog.error(message);
                    onFail(null,
                            VAMPError.SERVER_ERROR,
                            new RequestParams().setMessage("HTTP response code " + responseCode));
                    return;
                }

                // A response that is not mediation fails as SERVER_ERROR, and an explicit no-ad
                // fails as NO_ADNETWORK; only the remaining case builds ads.
                MediationResponse mediationResponse =
                        new MediationResponse(CommonUtils.parseJson(responseString));
                if (!mediationResponse.isMediation()) {
                    String errorMessage =
                            TextBuilder.builder("Received response is not mediation. [PlacementId:")
                                    .append(locationId)
                                    .append("]")
                                    .toString();
                    DebugLog.error(errorMessage);
                    onFail(null,
                            VAMPError.SERVER_ERROR,
                            TextBuilder.params(errorMessage));
                } else if (mediationResponse.isNoAd()) {
                    DebugLog.debug("Received NoAd.");
                    onFail(null, VAMPError.NO_ADNETWORK, new RequestParams());
                } else {
                    // Clears the ads from any earlier cycle and restarts at index 0 before filling
                    // the list.
                    releaseAds();
                    adIndex = 0;
                    // For example the default 15 s gives 15000 ms. Ints suffice, since the clamp
                    // caps this at 60000.
                    long timeoutMillis = timeoutSeconds * 1000;
                    ArrayList<MediationEntry> entries = mediationResponse.getEntries();
                    ArrayList<String> ids = new ArrayList<>(entries.size());
                    ArrayList<String> resultList = new ArrayList<>(entries.size());
                    for (MediationEntry entry : entries) {
                        RewardedAd ad;
                        try {
                            ad = new RewardedAd.Builder(activity, entry)
                                    .setEventListener(VAMPManager.this)
                                    .setTimeout(timeoutMillis)
                                    .build();
                        } catch (RewardedAd.BuildErrorException e) {
                            DebugLog.error(e.getMessage());
                            continue;
                        }

                        String id = ad.getAdnwName();
                        String ext = entry.getExtension();

                        String finalAdnwName = id;
                        // For a "VAMP" entry with an extension, the regex looks for an Extension
                        // tag with type="apc" and an adnw attribute in either order. For example,
                        // <Extension type="apc" adnw="xyz1"> turns the name into "VAMP(xyz1)".
                        if (id.equals("VAMP") && ext != null) {

                            Pattern pattern =
                                    Pattern.compile("<Extension .*type=\"apc\" " +
                                            ".*adnw=\"([a-zA-Z0-9]+)\".*>|" +
                                            "<Extension .*adnw=\"([a-zA-Z0-9]+)\" " +
                                            ".*type=\"apc\".*>");
                            Matcher matcher = pattern.matcher(ext);
                            if (matcher.find()) {
                                // The first non-empty group wins
                                search:
                                do {
                                    // Only one alternative matches, so the other group is null.
                                    // Its length() call throws, the catch skips it, and the
                                    // labelled break stops at the first non-empty group across all
                                    // matches.
                                    for (int i = 1; i <= matcher.groupCount(); i += 1) {
                                        try {
                                            String adnw = matcher.group(i);
                                            if (adnw.length() > 0) {
                                                finalAdnwName = String.format("%s(%s)", id, adnw);
                                                break search;
                                            }
                                        } catch (Exception e) {
                                            // DO NOTHING
                                        }
                                    }
                                } while (matcher.find());
                            }
                        }

                        // ids feeds the ad stock sent with the request event, and resultList feeds
                        // the debug log line.
                        ids.add(finalAdnwName);
                        resultList.add("("
                                + id
                                + " weight:" + entry.getWeight() + " ready:" + ad.isReady() + ")");
                        ads.add(ad);
                    }

                    // Joins the names with commas and no trailing comma, for example
                    // "VAMP(xyz1),Other".
                    StringBuilder adStockSb = new StringBuilder();
                    for (int i = 0, n = ids.size(); i < n; ++i) {
                        adStockSb.append(ids.get(i));
                        if(i < n - 1) {
                            adStockSb.append(",");
                        }
                    }

                    // Reports the request with the ad stock and the seq id of the first built ad,
                    // if any.
                    AdEvent adevent = new AdEvent();
                    adevent.setPlacementId(locationId);
                    adevent.setPhase(AdEvent.Phase.Loading);
                    adevent.setMethod("startMediation");
                    adevent.setName("AdRequest");
                    adevent.setAdStock(adStockSb.toString());
                    if (ads.size() > 0) {
                        RewardedAd mediationAd = ads.get(0);
                        if (mediationAd != null) {
                            adevent.setSeqId(mediationAd.getSeqId());
                        }
                    }
                    AppInfoCollector.getInstance().send(activity, adevent);

                    StringBuilder sb = new StringBuilder();
                    for (int i = 0, n = resultList.size(); i < n; ++i) {
                        sb.append(resultList.get(i));
                        if(i < n - 1) {
                            sb.append(",");
                        }
                    }
                    DebugLog.debug(sb.toString());

                    // Fails only when no ad could be built, because index 0 is then past the end.
                    if (!loadAdAt(adIndex)) {
                        onFail(null,
                                VAMPError.NO_ADSTOCK,
                                TextBuilder.params("startMediation failed."));
                    }
                }
            }
        });
        CommonUtils.executeTask(task, new String[0]);
    }

    /**
     * Returns false when index is past the end and otherwise starts that ad. An ad that is already
     * ready reports success at once on this thread; otherwise load() is started and its result
     * arrives later through onLoadSuccess or onLoadFailure.
     */
    private boolean loadAdAt(int index) {
        if (index >= ads.size()) {
            return false;
        }

        RewardedAd ad = ads.get(index);
        String adnwName = ad.getAdnwName();
        String debugText =
                String.format("Start loading %s. [%s]", adnwName, ad.isReady() ? "READY" : "NOT READY");
        DebugLog.info(debugText);

        onLoadStart(ad);

        if (ad.isReady()) {
            onLoadSuccess(ad);
        } else {
            DebugLog.debug(String.format("Load %s. [%s]", adnwName, ad.load()));
        }

        return true;
    }

    /**
     * Requires a LOADED ad and a live activity, and applies the frequency cap. It then moves to
     * SHOWING, checks the network and posts the actual show to the main thread, returning true
     * once posted.
     */
    boolean show() {
        if (!isLoaded() || adIndex >= ads.size()) {
            onFail(null, VAMPError.NOT_LOADED_AD, new RequestParams());
            return false;
        }

        if (activity == null || activity.isFinishing()) {
            String message = "activity is null or finishing.";
            DebugLog.error(message);
            onFail(null,
                    VAMPError.INVALID_PARAMETER,
                    TextBuilder.params(message));
            reportError(VAMPError.INVALID_PARAMETER, message, "show");
            return false;
        }

        FrequencyCap frequencyCap = frequencyCaps.get(locationId);
        // When the cap window has run out, the count and start time are zeroed first. All four
        // values are then persisted, which is where limits set by setFrequencyCap reach storage.
        if (frequencyCap != null && frequencyCap.isEnabled()) {
            synchronized (lock) {
                if (frequencyCap.getRemainingTime() <= 0) {
                    frequencyCap.setImpressions(0);
                    frequencyCap.setStartTime(0L);
                }
            }
            if (activity != null) {
                SharedPreferences sharedPreferences =
                        activity.getSharedPreferences("jp.obnotia.vamp", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(joinKey("jp.obnotia.vamp.frequencycap.impression", locationId),
                            frequencyCap.getImpressions());
                    editor.putInt(joinKey("jp.obnotia.vamp.frequencycap.timelimit", locationId),
                            frequencyCap.getTimeLimit());
                    editor.putInt(joinKey("jp.obnotia.vamp.frequencycap.impressions", locationId),
                            frequencyCap.getImpressionLimit());
                    editor.putLong(joinKey("jp.obnotia.vamp.frequencycap.starttime", locationId),
                            frequencyCap.getStartTime());
                    editor.apply();
                }
            }
            // A capped placement fails with FREQUENCY_CAPPED and stays unshown; onFail also
            // resets, so a new load is needed.
            if (frequencyCap.isCapped()) {
                DebugLog.debug("Frequency capped.");
                onFail(null, VAMPError.FREQUENCY_CAPPED, TextBuilder.params("Frequency capped."));
                return false;
            }
        }

        setState(VAMPState.SHOWING);

        // Checked after the move to SHOWING, so a failure here goes through onFail and drops back
        // to IDLE.
        if (!CommonUtils.isNetworkConnected(activity)) {
            String message = "Need network connection.";
            DebugLog.error(message);
            onFail(null,
                    VAMPError.NEED_CONNECTION,
                    TextBuilder.params(message));
            return false;
        }

        Handler mainLoopHandler = new Handler(Looper.getMainLooper());

        Runnable showTask = new Runnable() {
            @Override
            public void run() {

                // Re-checks the index, since a reset between posting and running empties the list.
                if (adIndex >= ads.size()) {
                    return;
                }

                // Stops the pending expiry so an ad already being shown cannot be expired and
                // destroyed.
                cancelExpirationTimer();

                RewardedAd mediationAd = ads.get(adIndex);
                mediationAd.show(activity);
            }
        };
        mainLoopHandler.post(showTask);

        return true;
    }

    // RewardedAd.EventListener callbacks

    @Override
    public void onLoadSuccess(RewardedAd ad) {
        if (listener != null && state == VAMPState.LOADING) {
            listener.onLoadSuccess(toVampAd(ad));
        }
        reportAdEvent(ad, "Receive", "onLoadSuccess");

        setState(VAMPState.LOADED);

        cancelExpirationTimer();
        if (expirationTimer != null) {
            expirationTimer.cancel();
        }
        expirationTimer = new Timer();
        expirationTask = new ExpirationTimerTask(this);
        long expirationDuration = 55 * 60 * 1000;
        expirationTimer.schedule(expirationTask, expirationDuration);
    }

    @Override
    public void onLoadFailure(RewardedAd ad, VAMPError error, RequestParams info) {
        if (listener != null && state == VAMPState.LOADING) {
            listener.onLoadFailure(toVampAd(ad), error, info);
        }

        if (error == VAMPError.MEDIATION_TIMEOUT) {
            int foundIndex = adIndex;
            int n = ads.size();
            // For example, with adIndex 0, three ads, ads[1] not loadable and ads[2] loadable, the
            // search settles on 2. With adIndex 2 it steps to 3, reaches the end and gives -1.
            do {
                foundIndex += 1;
                if (foundIndex >= n) {
                    foundIndex = -1;
                    break;
                }
            } while (!ads.get(foundIndex).isLoadable());

            if (foundIndex != -1) {
                adIndex = foundIndex;
                loadAdAt(adIndex);
                return;
            } else {
                VAMPAd vampAd = new VAMPAd();
                vampAd.setPlacementId(locationId);
                vampAd.setSeqId(ad.getSeqId());
                error = VAMPError.MEDIATION_TIMEOUT;
                info = new RequestParams();
                if (listener != null) {
                    listener.onFailed(vampAd, error, info);
                }
            }
        } else if (state != VAMPState.LOADING) {
            DebugLog.debug("LoadFailed called. The current vampState is not LOADING.");
            return;
        } else if (loadAdAt(++adIndex)) {
            return;
        } else {
            VAMPAd vampAd = new VAMPAd();
            vampAd.setPlacementId(locationId);
            vampAd.setSeqId(ad.getSeqId());
            error = VAMPError.NO_ADSTOCK;
            info = TextBuilder.params("Failed to all adnetwork.");
            if (listener != null) {
                listener.onFailed(vampAd, error, info);
            }
        }
        reset();
    }

    /**
     * Public so tests can call it. It notifies onStartLoading only while LOADING and always
     * reports a LoadStart event.
     */
    @VisibleForTesting
    public void onLoadStart(RewardedAd ad) {
        if (listener != null && state == VAMPState.LOADING) {
            listener.onStartLoading(toVampAd(ad));
        }
        reportAdEvent(ad, "LoadStart", "onLoadStart");
    }
    @Override
    public void onShowStart(RewardedAd ad) {
        if (listener != null) {
            listener.onOpened(toVampAd(ad));
        }
        reportAdEvent(ad, "Open", "onShowStart");

        FrequencyCap frequencyCap = frequencyCaps.get(locationId);
        if (frequencyCap != null && frequencyCap.isEnabled()) {
            synchronized (lock) {
                int impressions = frequencyCap.getImpressions() + 1;
                frequencyCap.setImpressions(impressions);
                DebugLog.debug("FrequencyCap " + impressions);

                if (impressions == 1) {
                    frequencyCap.setStartTime(System.currentTimeMillis());
                }
            }
            if (activity != null) {
                SharedPreferences sharedPreferences =
                        activity.getSharedPreferences("jp.obnotia.vamp", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(joinKey("jp.obnotia.vamp.frequencycap.impression", locationId),
                            frequencyCap.getImpressions());
                    editor.putLong(joinKey("jp.obnotia.vamp.frequencycap.starttime", locationId),
                            frequencyCap.getStartTime());
                    editor.apply();
                }
            }
        }

    }
    @Override
    public void onComplete(RewardedAd ad) {
        if (listener != null && (state == VAMPState.SHOWING || state == VAMPState.IDLE)) {
            listener.onCompleted(toVampAd(ad));
        }
        reportAdEvent(ad, "Complete", "onComplete");
    }

    @Override
    public void onFail(RewardedAd ad, VAMPError error, RequestParams info) {
        VAMPAd vampAd = toVampAd(ad);
        if (listener != null) {
            listener.onFailed(vampAd, error, info);
        }

        reset();
    }

    @Override
    public void onClose(RewardedAd ad, boolean isRewardComplete) {
        if (listener != null) {
            listener.onClosed(toVampAd(ad), isRewardComplete);
        }
        reportAdEvent(ad, "Close", "onClose");

        reset();
    }

    /**
     * Timer runs the task on its own thread. The Handler, bound to the looper of the thread that
     * built the task, carries expire() back there. The weak reference keeps a pending task from
     * holding the manager alive.
     */
    private static class ExpirationTimerTask extends TimerTask {
        private WeakReference<VAMPManager> managerRef;
        private Handler handler = new Handler();

        ExpirationTimerTask(VAMPManager manager) {
            super();
            this.managerRef = new WeakReference<>(manager);
        }

        @Override
        public void run() {
            Runnable function = new Runnable() {
                @Override
                public void run() {
                    VAMPManager manager = managerRef.get();
                    if (manager != null) {
                        DebugLog.debug("Expired.");
                        manager.expire();
                    }
                    // Cancels the task after its single run so the Timer holds nothing further.
                    ExpirationTimerTask.this.cancel();
                }
            };
            handler.post(function);
        }

    }

    /**
     * Null input logs and returns null. A missing or disabled cap gives an all-zero status. When
     * the window has run out, impressions are reported as 0 without changing the stored cap.
     */
    static VAMPFrequencyCappedStatus getFrequencyCapStatus(String locationId) {
        if (locationId == null) {
            DebugLog.error("placementId is null.");
            return null;
        }
        locationId = locationId.trim();

        FrequencyCap frequencyCap = frequencyCaps.get(locationId);
        if (frequencyCap != null) {
            if (frequencyCap.isEnabled()) {
                boolean isCapped = frequencyCap.isCapped();
                int impressions = frequencyCap.getImpressions();
                int impressionLimit = frequencyCap.getImpressionLimit();
                int timeLimit = frequencyCap.getTimeLimit();
                int remainingTime = frequencyCap.getRemainingTime();

                if (remainingTime <= 0) {
                    impressions = 0;
                }

                return new VAMPFrequencyCappedStatus(isCapped,
                        impressions,
                        impressionLimit,
                        timeLimit,
                        remainingTime);
            }
        }

        return new VAMPFrequencyCappedStatus(false, 0, 0, 0, 0);
    }

    /**
     * Zeroes only the in-memory count and start time. Preferences keep the old values until show()
     * or onShowStart writes the cap again, and a placement with no cap is left alone.
     */
    static void resetFrequencyCap(String locationId) {
        String message = null;

        if (locationId == null) {
            message = "placementId is null.";
        } else {
            locationId = locationId.trim();
            if (!locationId.isEmpty()) {
                FrequencyCap frequencyCap = frequencyCaps.get(locationId);
                synchronized (lock) {
                    if (frequencyCap != null) {
                        frequencyCap.setImpressions(0);
                        frequencyCap.setStartTime(0L);
                    }
                }
            } else {
                message = "placementId is empty.";
            }
        }

        if (message != null) {
            DebugLog.error(message);
        }
    }

    /**
     * Phase follows the same rule as reportError. For "Expire" the network name and version are
     * left out, but the seq id is still sent.
     */
    private void reportAdEvent(@Nullable RewardedAd ad, String name, String method) {
        AdEvent event = new AdEvent();
        event.setPlacementId(locationId);
        AdEvent.Phase phase = AdEvent.Phase.Loading;
        if (state == VAMPState.LOADING) {
            phase = AdEvent.Phase.Loading;
        } else if (state == VAMPState.SHOWING) {
            phase = AdEvent.Phase.Showing;
        }
        event.setPhase(phase);
        if (ad != null) {
            if (!"Expire".equals(name)) {
                event.setAdnwName(ad.getAdnwName());
                event.setAdnwVersion(ad.getAdnwVersion());
            }
            event.setSeqId(ad.getSeqId());
        }
        event.setName(name);
        event.setMethod(method);
        AppInfoCollector.getInstance().send(activity, event);
    }

    /**
     * Receives placement-level events from the manager. onStateChanged is called before the new
     * state is stored.
     */
    interface VAMPManagerListener {

        void onLoadSuccess(VAMPAd vampAd);

        void onLoadFailure(VAMPAd vampAd, VAMPError error, RequestParams info);

        void onStartLoading(VAMPAd vampAd);

        void onOpened(VAMPAd vampAd);

        void onFailed(VAMPAd vampAd, VAMPError error, RequestParams info);

        void onClosed(VAMPAd vampAd, boolean rewardStatus);

        void onCompleted(VAMPAd vampAd);

        void onExpired(String placementId);

        void onStateChanged(VAMPState oldState, VAMPState newState);
    }
}
