package jp.obnotia.vamp.mediation.adnw;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import jp.obnotia.vamp.AdResult;
import jp.obnotia.vamp.MediationEntry;
import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.device.AdEvent;
import jp.obnotia.vamp.device.AppInfoCollector;
import jp.obnotia.vamp.device.DebugLog;
import jp.obnotia.vamp.device.RequestParams;

/**
 * A rewarded ad of one ad network from a mediation answer. Each network's adapter extends this
 * class and answers through sendResult; a load that gets no answer within the timeout fails with
 * MEDIATION_TIMEOUT.
 * <p>
 * The adapters name the hooks in two vocabularies (FIVEMediation: init, isSupported, ...;
 * TapjoyMediation: configure, isOsSupported, ...). Each hook below is declared under both names
 * and each name calls the other, so an adapter overrides one of the two.
 */
public abstract class RewardedAd {

    Activity activity;
    boolean debugEnabled;
    /**
     * One-shot latches that the adapters clear on the first video start and completion of a show.
     */
    boolean initialVideoStart = true;
    boolean initialVideoComplete = true;

    private MediationEntry entry;
    private EventListener listener;
    private long timeout;
    private boolean loading = false;
    private boolean rewarded = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            sendResult(new AdResult(16, getNetworkName(), VAMPError.MEDIATION_TIMEOUT));
        }
    };

    // The hooks, each under its two names.

    void init(String appId, JSONObject params) { configure(appId, params); }
    void configure(String adParams, JSONObject customParams) { init(adParams, customParams); }

    boolean isSupported() { return isOsSupported(); }
    boolean isOsSupported() { return isSupported(); }

    public String getNetworkName() { return getName(); }
    public String getName() { return getNetworkName(); }

    boolean isLoaded() throws Exception { return isAdReady(); }
    boolean isAdReady() throws Exception { return isLoaded(); }

    /**
     * Starts the network's load; true when it was requested.
     */
    boolean loadAd() throws Exception { return initialize(); }
    boolean initialize() throws Exception { return loadAd(); }

    void showAd() throws Exception { showContent(); }
    void showContent() throws Exception { showAd(); }

    public abstract String getSdkVersion();

    abstract boolean isSdkAvailable();

    abstract void release();

    // What the adapters use, under both names.

    String buildLogMessage(String message, Object... args) {
        return "[" + getNetworkName() + "] " + message + (args != null ? " " + Arrays.toString(args) : "");
    }
    String formatLog(String message, Object... args) { return buildLogMessage(message, args); }

    /**
     * True while a load runs: from load() until its first answer or the timeout.
     */
    boolean isLoading() { return loading; }
    boolean isRetryable() { return isLoading(); }

    void handleVideoStart() { rewarded = false; }
    void startInitialVideo() { handleVideoStart(); }

    /**
     * The video played to its end, so the close that follows earns the reward.
     */
    void handleVideoComplete() { rewarded = true; }
    void completeInitialVideo() { handleVideoComplete(); }

    Object createProxy(Class<?> listenerInterface, InvocationHandler handler) {
        return Proxy.newProxyInstance(listenerInterface.getClassLoader(), new Class<?>[]{listenerInterface}, handler);
    }

    /**
     * Reports a network's error to the log server; the listener does not hear of it.
     */
    void reportError(String methodName, VAMPError error, String code, String message) {
        AdEvent event = new AdEvent();
        event.setPhase(loading ? AdEvent.Phase.Loading : AdEvent.Phase.Showing);
        event.setAdnwName(getNetworkName());
        event.setAdnwVersion(getSdkVersion());
        event.setSeqId(getSeqId());
        event.setMethod(methodName);
        event.setErrorCode(error.name());
        event.setErrorMessage("(" + code + ")" + message);
        AppInfoCollector.getInstance().send(activity, event);
    }

    /**
     * Passes a network's answer to the listener, bit by bit. The load bits (128, 16) count only
     * while a load runs, so an answer after the timeout is dropped; a failure (256) while a load
     * runs is a load failure too. Complete (4) and the reward that close (8) carries count only
     * when the video was completed.
     */
    void sendResult(AdResult result) {
        int action = result.getAction();
        if (loading && (action & (128 | 16 | 256)) != 0) {
            loading = false;
            handler.removeCallbacks(timeoutTask);
            if ((action & 128) != 0) {
                listener.onLoadSuccess(this);
            } else {
                listener.onLoadFailure(this, result.getError(), result.getParams());
            }
        } else if ((action & 256) != 0) {
            listener.onFail(this, result.getError(), result.getParams());
        }
        if ((action & 64) != 0) {
            listener.onShowStart(this);
        }
        if ((action & 4) != 0 && rewarded) {
            listener.onComplete(this);
        }
        if ((action & 8) != 0) {
            listener.onClose(this, rewarded);
        }
    }
    void notifyResult(AdResult result) { sendResult(result); }

    // The calls that VAMPManager makes.

    public String getAdnwName() {
        return getNetworkName();
    }

    public String getAdnwVersion() {
        return getSdkVersion();
    }

    public String getSeqId() {
        return entry.getSeqId();
    }

    /**
     * True when the network's SDK is present and runs on this OS.
     */
    public boolean isLoadable() {
        return isSupported() && isSdkAvailable();
    }

    public boolean isReady() {
        try {
            return isLoaded();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts a load and its timeout. A load that can't start fails at once with action 16.
     */
    public boolean load() {
        loading = true;
        handler.postDelayed(timeoutTask, timeout);
        boolean requested;
        try {
            requested = isLoadable() && loadAd();
        } catch (Exception e) {
            DebugLog.error(buildLogMessage("load failed: " + e));
            requested = false;
        }
        if (!requested) {
            sendResult(new AdResult(16, getNetworkName(), VAMPError.ADNETWORK_ERROR));
        }
        return requested;
    }

    public void show(Activity activity) {
        this.activity = activity;
        try {
            showAd();
        } catch (Exception e) {
            DebugLog.error(buildLogMessage("show failed: " + e));
            sendResult(new AdResult(256, getNetworkName(), VAMPError.ADNETWORK_ERROR,
                    new RequestParams().setMessage(String.valueOf(e.getMessage()))));
        }
    }

    public void destroy() {
        loading = false;
        handler.removeCallbacks(timeoutTask);
        release();
    }

    public interface EventListener {
        void onLoadSuccess(RewardedAd ad);

        void onLoadFailure(RewardedAd ad, VAMPError error, RequestParams info);

        void onShowStart(RewardedAd ad);

        void onComplete(RewardedAd ad);

        void onFail(RewardedAd ad, VAMPError error, RequestParams info);

        void onClose(RewardedAd ad, boolean isRewardComplete);
    }

    /**
     * Builds the adapter for a mediation entry by its network name: "LINEAds" is FIVE, "Tapjoy"
     * and "Tapjoy_c" are Tapjoy, "VAMP" is the SDK's own network.
     */
    public static class Builder {
        private final Activity activity;
        private final MediationEntry entry;
        private EventListener listener;
        private long timeout;

        public Builder(Activity activity, MediationEntry entry) {
            this.activity = activity;
            this.entry = entry;
        }

        public Builder setEventListener(EventListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setTimeout(long timeoutMillis) {
            this.timeout = timeoutMillis;
            return this;
        }

        public RewardedAd build() throws BuildErrorException {
            RewardedAd ad;
            switch (entry.getAdnwName()) {
                case "LINEAds":
                    ad = new FIVEMediation();
                    break;
                case "Tapjoy":
                case "Tapjoy_c":
                    ad = new TapjoyMediation();
                    break;
                case "VAMP":
                    ad = new VAMPMediation();
                    break;
                default:
                    throw new BuildErrorException("Unknown ad network: " + entry.getAdnwName());
            }
            ad.activity = activity;
            ad.entry = entry;
            ad.listener = listener;
            ad.timeout = timeout;
            ad.debugEnabled = VAMP.isDebugMode();
            ad.init(entry.getAdParams(), entry.getParam());
            return ad;
        }
    }

    public static class BuildErrorException extends Exception {
        public BuildErrorException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when the network's ad is used before it was loaded, or after release.
     */
    public static class CallBeforeAllocException extends Exception {
        public CallBeforeAllocException() {
        }

        public CallBeforeAllocException(String message) {
            super(message);
        }
    }
}
