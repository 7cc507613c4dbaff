package jp.obnotia.vamp;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

/**
 * The SDK as an app sees it: one rewarded ad for an Activity and a placement ID, with the SDK-wide
 * settings (test mode, debug mode, frequency caps, mediation timeout).
 */
public class VAMP {

    /**
     * VAMPManager.setState relies on the declaration order through ordinal(), so reordering or
     * inserting constants changes which transitions are allowed.
     */
    public enum VAMPState {
        IDLE, LOADING, LOADED, SHOWING
    }

    /**
     * Hears every event of the ad: loads, opening, completion, closing, failures, expiry and state
     * changes.
     */
    public interface VAMPListener extends VAMPManager.VAMPManagerListener {
    }

    private static boolean testMode = false;
    private static boolean debugMode = false;

    private final Activity activity;
    private final String placementId;
    private VAMPManager manager;

    public VAMP(Activity activity, String placementId) {
        this.activity = activity;
        this.placementId = placementId;
        setVAMPListener(null);
    }

    /**
     * Starts a new manager for the listener, so it is set before load().
     */
    public void setVAMPListener(VAMPListener listener) {
        manager = new VAMPManager(activity, listener);
        manager.setLocationId(placementId);
    }

    public void load() {
        manager.load();
    }

    public boolean isReady() {
        return manager.isLoaded();
    }

    public boolean show() {
        return manager.show();
    }

    public static String SDKVersion() {
        return "1.0.0";
    }

    /**
     * The lowest API level the SDK runs on.
     */
    public static int SupportedOSVersion() {
        return Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static void setTestMode(boolean testMode) {
        VAMP.testMode = testMode;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean debugMode) {
        VAMP.debugMode = debugMode;
    }

    /**
     * Seconds each ad network gets to answer a load, from 5 to 60.
     */
    public static void setMediationTimeout(int seconds) {
        VAMPManager.setTimeoutSeconds(seconds);
    }

    public static void setFrequencyCap(String placementId, int impressions, int minutes) {
        VAMPManager.setFrequencyCap(placementId, impressions, minutes);
    }

    public static VAMPFrequencyCappedStatus getFrequencyCappedStatus(String placementId) {
        return VAMPManager.getFrequencyCapStatus(placementId);
    }

    public static void resetFrequencyCap(String placementId) {
        VAMPManager.resetFrequencyCap(placementId);
    }

    public static void clearFrequencyCap(Context context, String placementId) {
        VAMPManager.clearFrequencyCap(context, placementId);
    }

    public static void clearPreferences(Context context) {
        VAMPManager.clearPreferences(context);
    }
}
