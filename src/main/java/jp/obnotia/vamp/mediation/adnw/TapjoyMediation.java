/*
 * Drives the Tapjoy SDK for rewarded ads entirely through reflection, so the adapter compiles and
 * loads without the SDK on the classpath. configure stores the trimmed SDK key and placement name
 * and picks a standard or limited connector. initialize passes the activity and privacy flags to
 * Tapjoy, then either requests content on an existing connection or connects, and the connect
 * success callback requests content. Tapjoy callbacks arrive through dynamic proxies backed by the
 * three InvocationHandler classes, which filter by placement name and turn events into AdResult
 * notifications. Each connector creates its placement lazily and caches it; showContent attaches
 * the video listener proxy just before showing.
 */
package jp.obnotia.vamp.mediation.adnw;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import jp.obnotia.vamp.AdResult;
import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.VAMPPrivacySettings;
import jp.obnotia.vamp.device.DebugLog;
import jp.obnotia.vamp.device.RequestParams;

import org.json.JSONObject;

/**
 * Extends RewardedAd and uses its inherited state and helpers (activity, debugEnabled, the
 * initialVideoStart and initialVideoComplete flags, notifyResult, reportError, createProxy,
 * formatLog).
 */
public class TapjoyMediation extends RewardedAd {

    /**
     * Set only by configure; until then it is null, so getName returns "Tapjoy" and every method
     * that calls through the connector throws NullPointerException.
     */
    private ITapjoyConnector connector;

    /**
     * Taken from adParams and trimmed; passed as the app key to connect or limitedConnect.
     */
    private String sdkKey;
    /**
     * Read from the "placement" custom parameter; used both to create the placement and to drop
     * callbacks whose placement name differs.
     */
    private String placementName;

    /**
     * Receives TJConnectListener calls through the proxy built in the connectors' connect methods;
     * any method other than the two handled ones is only logged, and every call returns null.
     */
    private class TJConnectListenerHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

            final String methodName = method.getName();
            DebugLog.info(formatLog(String.format("%s called.", methodName), args));

            switch (methodName) {

                case "onConnectSuccess":
                    // On success the flow joins the already-connected path of initialize: the
                    // cached placement is asked to request content, and readiness is later
                    // reported by onContentReady.
                    requestContent();
                    break;

                case "onConnectFailure":
                    // The result code depends on the inherited isRetryable(): true gives 16, false
                    // gives 256.
                    int result = isRetryable() ? 16 : 256;
                    VAMPError error = VAMPError.ADNETWORK_ERROR;

                    // No SDK error code or message is available here, so both detail strings are
                    // empty.
                    reportError(methodName, error, "", "");
                    notifyResult(new AdResult(result, getName(), error));
                    break;
            }
            return null;
        }
    }

    /**
     * Listener proxy attached once, when a connector first creates its placement. Each handled
     * event reads the placement name from args[0] via TJPlacement.getName and returns without
     * notifying when it differs from placementName. A reflection failure, or a null name making
     * equals throw, is reported as ADNETWORK_ERROR and likewise ends the call.
     */
    private class TJPlacementListenerHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

            final String methodName = method.getName();
            DebugLog.info(formatLog(String.format("%s called.", methodName), args));

            switch (methodName) {

                case "onRequestFailure":
                {
                    Object placementObj;
                    String pName;
                    try {
                        placementObj = args[0];
                        pName = (String) Class.forName("com.tapjoy.TJPlacement").getMethod("getName").invoke(placementObj);
                        // Example: placementName "reward" and a callback from placement "banner"
                        // return null here with no report and no result.
                        if (!pName.equals(placementName)) {
                            formatLog("pName:" + pName + " placementName:" + placementName + " not equal.", (Object[]) null);
                            return null;
                        }
                    } catch (Exception e) {
                        reportError(methodName, VAMPError.ADNETWORK_ERROR, "", e.getMessage());
                        DebugLog.error(formatLog(e.getMessage(), (Object[]) null));
                        return null;
                    }

                    // Defaults used when the TJError cannot be read, so the failure is still
                    // reported and notified, with detail "(0)".
                    int errorCode = 0;
                    String errorMessage = "";
                    try {
                        Class<?> tJErrorClass = Class.forName("com.tapjoy.TJError");
                        Object tJErrorObject = args[1];
                        // The code and message fields are read only when this class check passes;
                        // otherwise the defaults stay.
                        if (tJErrorObject.getClass().isAssignableFrom(tJErrorClass)) {
                            Field codeField = tJErrorClass.getField("code");
                            Field messageField = tJErrorClass.getField("message");
                            errorCode = codeField.getInt(tJErrorObject);
                            errorMessage = (String) messageField.get(tJErrorObject);
                        }
                    } catch (Exception e) {
                        DebugLog.error(formatLog(e.getMessage(), (Object[]) null));
                    }
                    DebugLog.info(formatLog("Tapjoy error code:" + errorCode + " error message:" + errorMessage, (Object[]) null));
                    reportError(methodName, VAMPError.ADNETWORK_ERROR, String.valueOf(errorCode), errorMessage);
                    // The detail string is the code in parentheses followed by the message, for
                    // example code 5 and message "timeout" give "(5)timeout".
                    notifyResult(new AdResult(256, getName(), VAMPError.ADNETWORK_ERROR, new RequestParams().addValue("(" + errorCode + ")" + errorMessage)));
                    break;
                }

                case "onRequestSuccess":
                {
                    Object placementObj;
                    String pName;
                    try {
                        placementObj = args[0];
                        pName = (String) Class.forName("com.tapjoy.TJPlacement").getMethod("getName").invoke(placementObj);
                        if (!pName.equals(placementName)) {
                            formatLog("pName:" + pName + " placementName:" + placementName + " not equal.", (Object[]) null);
                            return null;
                        }
                    } catch (Exception e) {
                        reportError(methodName, VAMPError.ADNETWORK_ERROR, "", e.getMessage());
                        DebugLog.error(formatLog(e.getMessage(), (Object[]) null));
                        return null;
                    }
                    // Only the no-stock case is reported here; when content is available nothing
                    // is notified from this branch, and the 128 result comes from onContentReady.
                    if (!isContentAvailable()) {
                        formatLog("isContentAvailable is false.", (Object[]) null);
                        reportError(methodName, VAMPError.NO_ADSTOCK, "", "isContentAvailable is false.");
                        notifyResult(new AdResult(256, getName(), VAMPError.NO_ADSTOCK));
                    }
                    break;
                }

                case "onContentDismiss":
                {
                    Object placementObj;
                    String pName;
                    try {
                        placementObj = args[0];
                        pName = (String) Class.forName("com.tapjoy.TJPlacement").getMethod("getName").invoke(placementObj);
                        if (!pName.equals(placementName)) {
                            formatLog("pName:" + pName + " placementName:" + placementName + " not equal.", (Object[]) null);
                            return null;
                        }
                    } catch (Exception e) {
                        reportError(methodName, VAMPError.ADNETWORK_ERROR, "", e.getMessage());
                        DebugLog.error(formatLog(e.getMessage(), (Object[]) null));
                        return null;
                    }
                    // onVideoComplete in this file clears this flag before notifying; a dismiss
                    // while it is still true is reported as USER_CANCEL with code 24, and the
                    // break skips the code 8 result below.
                    if (initialVideoComplete) {
                        VAMPError error = VAMPError.USER_CANCEL;
                        reportError(methodName, error, "", "initialVideoStart:" + initialVideoStart + " initialVideoComplete:" + initialVideoComplete);
                        notifyResult(new AdResult(24, getName(), error));
                        break;
                    }
                    notifyResult(new AdResult(8, getName()));
                    break;
                }

                case "onClick":
                {
                    Object placementObj;
                    String pName;
                    try {
                        placementObj = args[0];
                        pName = (String) Class.forName("com.tapjoy.TJPlacement").getMethod("getName").invoke(placementObj);
                        if (!pName.equals(placementName)) {
                            formatLog("pName:" + pName + " placementName:" + placementName + " not equal.", (Object[]) null);
                            return null;
                        }
                    } catch (Exception e) {
                        reportError(methodName, VAMPError.ADNETWORK_ERROR, "", e.getMessage());
                        DebugLog.error(formatLog(e.getMessage(), (Object[]) null));
                        return null;
                    }
                    // A click on the matching placement yields result code 512 with no error.
                    notifyResult(new AdResult(512, getName()));
                    break;
                }

                case "onContentReady":
                    Object placementObj;
                    String pName;
                    try {
                        placementObj = args[0];
                        pName = (String) Class.forName("com.tapjoy.TJPlacement").getMethod("getName").invoke(placementObj);
                        if (!pName.equals(placementName)) {
                            formatLog("pName:" + pName + " placementName:" + placementName + " not equal.", (Object[]) null);
                            return null;
                        }
                    } catch (Exception e) {
                        reportError(methodName, VAMPError.ADNETWORK_ERROR, "", e.getMessage());
                        DebugLog.error(formatLog(e.getMessage(), (Object[]) null));
                        return null;
                    }
                    // Content ready for the matching placement yields result code 128.
                    notifyResult(new AdResult(128, getName()));
                    break;

                // These callbacks and any unhandled method produce no notification; the handler
                // only logs them and returns null.
                case "onContentShow":
                case "onPurchaseRequest":
                case "onRewardRequest":
                default:
                    break;
            }
            return null;
        }
    }

    /**
     * Installed by showContent immediately before the placement is shown. Start and complete are
     * forwarded only while their inherited flag is true, and the flag is cleared first, so a
     * repeated event takes the error branch instead of notifying twice.
     */
    private class TJPlacementVideoListenerHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {

            final String methodName = method.getName();
            int result;
            VAMPError error;

            DebugLog.info(formatLog(String.format("%s called.", methodName), args));

            switch (methodName) {

                case "onVideoComplete":
                    // Declared in this case but in scope for the whole switch block, which is why
                    // onVideoStart and onVideoError assign them without redeclaring; each case
                    // assigns them before use.
                    Object placementObj;
                    String pName;
                    try {
                        placementObj = args[0];
                        pName = (String) Class.forName("com.tapjoy.TJPlacement").getMethod("getName").invoke(placementObj);
                        if (!pName.equals(placementName)) {
                            formatLog("pName:" + pName + " placementName:" + placementName + " not equal.", (Object[]) null);
                            return null;
                        }
                    } catch (Exception e) {
                        reportError(methodName, VAMPError.ADNETWORK_ERROR, "", e.getMessage());
                        DebugLog.error(formatLog(e.getMessage(), (Object[]) null));
                        return null;
                    }

                    // A completion arriving after the flag was cleared is reported as an error and
                    // not forwarded.
                    if (!initialVideoComplete) {
                        reportError(methodName, VAMPError.ADNETWORK_ERROR, "", "initialVideoComplete is false.");
                        formatLog("initialVideoComplete is false.", (Object[]) null);
                        break;
                    }

                    // Cleared before completeInitialVideo and the code 4 notification so a second
                    // onVideoComplete is rejected above.
                    initialVideoComplete = false;
                    completeInitialVideo();
                    notifyResult(new AdResult(4, getName()));
                    break;

                case "onVideoStart":
                    try {
                        placementObj = args[0];
                        pName = (String) Class.forName("com.tapjoy.TJPlacement").getMethod("getName").invoke(placementObj);
                        if (!pName.equals(placementName)) {
                            formatLog("pName:" + pName + " placementName:" + placementName + " not equal.", (Object[]) null);
                            return null;
                        }
                    } catch (Exception e) {
                        reportError(methodName, VAMPError.ADNETWORK_ERROR, "", e.getMessage());
                        DebugLog.error(formatLog(e.getMessage(), (Object[]) null));
                        return null;
                    }
                    // A start arriving after the flag was cleared is reported as an error and not
                    // forwarded.
                    if (!initialVideoStart) {
                        reportError(methodName, VAMPError.ADNETWORK_ERROR, "", "initialVideoStart is false.");
                        formatLog("initialVideoStart is false.", (Object[]) null);
                        break;
                    }

                    // Cleared before startInitialVideo and the code 64 notification so a repeated
                    // onVideoStart is rejected.
                    initialVideoStart = false;
                    startInitialVideo();
                    notifyResult(new AdResult(64, getName()));
                    break;

                case "onVideoError":
                    try {
                        placementObj = args[0];
                        pName = (String) Class.forName("com.tapjoy.TJPlacement").getMethod("getName").invoke(placementObj);
                        if (!pName.equals(placementName)) {
                            formatLog("pName:" + pName + " placementName:" + placementName + " not equal.", (Object[]) null);
                            return null;
                        }
                    } catch (Exception e) {
                        reportError(methodName, VAMPError.ADNETWORK_ERROR, "", e.getMessage());
                        DebugLog.error(formatLog(e.getMessage(), (Object[]) null));
                        return null;
                    }

                    error = VAMPError.ADNETWORK_ERROR;
                    // The second callback argument is the SDK's error text; it is prefixed
                    // directly to the flag state in the report.
                    String errorMessage = (String) args[1];

                    reportError(methodName, error, "", errorMessage + "initialVideoStart:" + initialVideoStart + " initialVideoComplete:" + initialVideoComplete);
                    // Same choice as a connect failure: 16 when isRetryable() is true, otherwise
                    // 256.
                    result = isRetryable() ? 16 : 256;
                    notifyResult(new AdResult(result, getName(), error));
                    break;

                default:
                    break;
            }
            return null;
        }
    }

    /**
     * customParams must be non-null since optString and optBoolean are called on it; a missing
     * "limitedConnect" key reads as false and selects the simple connector.
     */
    @Override
    void configure(String adParams, JSONObject customParams) {

        this.sdkKey = adParams;
        this.placementName = customParams.optString("placement");

        // adParams may be null, so it is trimmed only when present.
        if (sdkKey != null) {
            sdkKey = sdkKey.trim();
        }

        if (placementName != null) {
            placementName = placementName.trim();
        }

        boolean useLimitedConnect = customParams.optBoolean("limitedConnect");
        // The connector type also decides getName, so reconfiguring switches both the SDK entry
        // points and the reported name, and drops any placement cached by the previous connector.
        if (useLimitedConnect) {
            formatLog("LimitedConnect.", (Object[]) null);
            connector = new TapjoyLimitedConnector();
        } else {
            formatLog("SimpleConnect.", (Object[]) null);
            connector = new TapjoySimpleConnector();
        }

        // getSdkVersion works before connecting since it only calls the static Tapjoy.getVersion.
        DebugLog.info(getName() + " SDK ver." + getSdkVersion() + " sdkKey:" + sdkKey + " placementName:" + placementName + " limitedConnect:" + useLimitedConnect);
    }

    @Override
    public String getName() {
        // Limited connect reports as "Tapjoy_c" and standard connect as "Tapjoy", letting results
        // from the two modes be told apart.
        if (connector instanceof TapjoyLimitedConnector) {
            return "Tapjoy_c";
        } else {
            return "Tapjoy";
        }
    }

    /**
     * Calls the static Tapjoy.getVersion reflectively; any failure, such as the SDK missing,
     * leaves the empty string.
     */
    @Override
    public String getSdkVersion() {
        String ver = "";
        try {
            Class<?> tapjoyClass = Class.forName("com.tapjoy.Tapjoy");
            ver = (String) tapjoyClass.getMethod("getVersion").invoke(null);
        } catch (Exception e) {
            formatLog(e.getMessage(), (Object[]) null);
        }
        return ver;
    }

    /**
     * Holds nothing to free; the connector and its cached placement are kept.
     */
    @Override
    void release() {}

    /**
     * Requires API level 14 (Ice Cream Sandwich) or higher.
     */
    @Override
    boolean isOsSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Probes every Tapjoy class name this adapter loads by reflection; if any one is missing the
     * SDK counts as unavailable.
     */
    @Override
    boolean isSdkAvailable() {
        boolean tapjoy_sdk_available = true;

        try {
            Class.forName("com.tapjoy.Tapjoy");
            Class.forName("com.tapjoy.TapjoyConnectFlag");
            Class.forName("com.tapjoy.TJPlacementVideoListener");
            Class.forName("com.tapjoy.TJConnectListener");
            Class.forName("com.tapjoy.TJPlacement");
            Class.forName("com.tapjoy.TJPlacementListener");
            Class.forName("com.tapjoy.TJError");
        } catch (ClassNotFoundException e) {
            tapjoy_sdk_available = false;
        }

        return tapjoy_sdk_available;
    }

    /**
     * Ready only when three checks pass in order: the connector reports a connection, the
     * placement has content available, and the placement's isContentReady returns true. Any
     * reflection failure propagates to the caller.
     */
    @Override
    boolean isAdReady() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        boolean adReady = false;
        if (isConnected() && isContentAvailable()) {
            Object tJplacement = connector.getPlacement();
            if (tJplacement != null) {
                Class<?> tJplacementClass = Class.forName("com.tapjoy.TJPlacement");
                Method isContentReadyMethod = tJplacementClass.getMethod("isContentReady");
                adReady = (boolean)isContentReadyMethod.invoke(tJplacement);
            } else {
                DebugLog.info(formatLog("current placement is null.", (Object[]) null));
            }
            if (adReady) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sets the Tapjoy activity first, then privacy signals, then connects or requests content;
     * always returns true unless a reflective call outside the privacy blocks throws.
     */
    @Override
    boolean initialize() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        Class<?> tapjoyClass = Class.forName("com.tapjoy.Tapjoy");
        Method setActivityMethod = tapjoyClass.getMethod("setActivity", Activity.class);
        setActivityMethod.invoke(null, this.activity);

        // pass the user's consent to Tapjoy once it is known
        if (VAMPPrivacySettings.getConsentStatus() != VAMPPrivacySettings.ConsentStatus.UNKNOWN) {
            try {
                Method method = tapjoyClass.getMethod("setUserConsent", String.class);
                // ACCEPTED sends "1"; every other known status sends "0".
                if (VAMPPrivacySettings.getConsentStatus() == VAMPPrivacySettings.ConsentStatus.ACCEPTED) {
                    method.invoke(null, "1");
                    formatLog("setUserConsent(1)", (Object[]) null);
                } else {
                    method.invoke(null, "0");
                    formatLog("setUserConsent(0)", (Object[]) null);
                }
            } catch (Exception e) {
                // A failure here is only logged, so initialization continues.
                DebugLog.error(formatLog(e.getMessage(), (Object[]) null));
            }
        }

        // tell Tapjoy whether the user is below the age of consent or the app is child-directed, once either is known
        if (VAMPPrivacySettings.underAgeOfConsent() != VAMPPrivacySettings.UnderAgeOfConsent.UNKNOWN ||
                VAMPPrivacySettings.getChildDirected() != VAMPPrivacySettings.ChildDirected.UNKNOWN) {
            try{
                Method method = tapjoyClass.getMethod("belowConsentAge", boolean.class);
                // True if either signal is TRUE. Example: under-age UNKNOWN and child-directed
                // TRUE gives true; both FALSE gives false.
                boolean belowAge = VAMPPrivacySettings.underAgeOfConsent() == VAMPPrivacySettings.UnderAgeOfConsent.TRUE ||
                        VAMPPrivacySettings.getChildDirected() == VAMPPrivacySettings.ChildDirected.TRUE;
                method.invoke(null, belowAge);
                formatLog("belowConsentAge(" + belowAge + ")", (Object[]) null);
            } catch (Exception e) {
                // A failure here is only logged, so initialization continues.
                DebugLog.error(formatLog(e.getMessage(), (Object[]) null));
            }
        }

        if (isConnected()) {
            formatLog("isConnected:true", (Object[]) null);

            // When content is already available nothing is requested, and no result is notified
            // from this path.
            if (isContentAvailable() == false) {

                formatLog("isContentAvailable:false", (Object[]) null);

                // requestContent
                requestContent();
            }
        } else {

            // Content is requested later from onConnectSuccess in TJConnectListenerHandler; a
            // failure comes back through onConnectFailure.
            connector.connect();
        }
        return true;
    }

    /**
     * Replaces the placement's video listener with a fresh proxy on every call so start, complete
     * and error events reach TJPlacementVideoListenerHandler, then shows the placement.
     * getPlacement creates the placement if it does not exist yet.
     */
    @Override
    void showContent() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> tJplacementClass = Class.forName("com.tapjoy.TJPlacement");
        Class<?> tJPlacementVideoListenerClass = Class.forName("com.tapjoy.TJPlacementVideoListener");
        Object tJplacement = connector.getPlacement();

        tJplacementClass.getMethod("setVideoListener", tJPlacementVideoListenerClass)
                .invoke(tJplacement, createProxy(tJPlacementVideoListenerClass, new TJPlacementVideoListenerHandler()));

        tJplacementClass.getMethod("showContent").invoke(tJplacement);
    }

    /**
     * Delegates to the connector, so the answer reflects standard or limited connect depending on
     * configure.
     */
    private boolean isConnected() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return connector.isConnected();
    }

    /**
     * Returns false and logs when there is no placement; otherwise unboxes the SDK's
     * isContentAvailable result.
     */
    private boolean isContentAvailable() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        Object tJplacement = connector.getPlacement();

        if (tJplacement != null) {
            Class<?> tJplacementClass = Class.forName("com.tapjoy.TJPlacement");
            Method isContentAvailableMethod = tJplacementClass.getMethod("isContentAvailable");
            return (Boolean)isContentAvailableMethod.invoke(tJplacement);
        } else {
            DebugLog.info(formatLog("current placement is null.", (Object[]) null));
            return false;
        }
    }

    /**
     * With no placement it only logs; no result is notified, so the caller gets no callback from
     * this request.
     */
    private void requestContent() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object tJplacement = connector.getPlacement();
        if (tJplacement != null) {
            Class<?> tJplacementClass = Class.forName("com.tapjoy.TJPlacement");
            Method requestContentMethod = tJplacementClass.getMethod("requestContent");
            requestContentMethod.invoke(tJplacement);
        } else {
            DebugLog.error(formatLog("request error. placement is null.", (Object[]) null));
        }
    }

    /**
     * The two implementations differ only in which Tapjoy entry points they call: isConnected or
     * isLimitedConnected, connect or limitedConnect, getPlacement or getLimitedPlacement.
     */
    interface ITapjoyConnector {
        boolean isConnected() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException;

        void connect() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException;

        Object getPlacement() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException;
    }

    /**
     * Uses the standard Tapjoy connect flow with a connect-flags table.
     */
    class TapjoySimpleConnector implements ITapjoyConnector {

        /**
         * Created on the first getPlacement and reused, so one placement and one placement
         * listener proxy exist per connector.
         */
        private Object placement;

        @Override
        public boolean isConnected() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Class<?> tapjoyClass = Class.forName("com.tapjoy.Tapjoy");
            return (Boolean)tapjoyClass.getMethod("isConnected").invoke(null);
        }

        @Override
        public void connect() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
            Class<?> tapjoyConnectFlagClass = Class.forName("com.tapjoy.TapjoyConnectFlag");
            Class<?> tapjoyClass = Class.forName("com.tapjoy.Tapjoy");
            Class<?> tjConnectListenerClass = Class.forName("com.tapjoy.TJConnectListener");

            // The flag key is read from the SDK's static ENABLE_LOGGING field and mapped to
            // debugEnabled as "true" or "false".
            String enableLogging = (String) tapjoyConnectFlagClass.getField("ENABLE_LOGGING").get(null);
            Hashtable<String, String> connectFlags = new Hashtable<>();
            connectFlags.put(enableLogging, Boolean.toString(debugEnabled));

            // The parameter types must match the SDK's connect signature exactly or getMethod
            // throws NoSuchMethodException.
            Method connectMethod = tapjoyClass.getMethod("connect",
                    Context.class, String.class, Hashtable.class, tjConnectListenerClass);

            formatLog("call connect.", (Object[]) null);
            // Passes the application context rather than the activity, together with the key, the
            // flags and a new connect listener proxy.
            connectMethod.invoke(null, activity.getApplicationContext(), sdkKey, connectFlags,
                    createProxy(tjConnectListenerClass, new TJConnectListenerHandler()));

        }

        @Override
        public Object getPlacement() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Class<?> tapjoyClass = Class.forName("com.tapjoy.Tapjoy");
            // On first use the placement is created with its listener proxy, then tagged with a
            // fixed mediation name and the VAMP SDK version.
            if (placement == null) {
                Class<?> tJPlacementListenerClass = Class.forName("com.tapjoy.TJPlacementListener");
                Method getPlacementMethod = tapjoyClass.getMethod("getPlacement", String.class, tJPlacementListenerClass);
                placement = getPlacementMethod.invoke(
                        null, placementName, createProxy(tJPlacementListenerClass, new TJPlacementListenerHandler()));

                Class<?> tJplacementClass = Class.forName("com.tapjoy.TJPlacement");
                tJplacementClass.getMethod("setMediationName", String.class).invoke(placement, "ad-generation");
                formatLog("setMediationName(ad-generation)", (Object[]) null);

                tJplacementClass.getMethod("setAdapterVersion", String.class).invoke(placement, VAMP.SDKVersion());
                formatLog("setAdapterVersion(" + VAMP.SDKVersion() + ")", (Object[]) null);
            }
            return placement;
        }
    }

    /**
     * Uses Tapjoy's limited connect flow, which takes no connect-flags table.
     */
    class TapjoyLimitedConnector implements ITapjoyConnector {

        private Object placement;

        @Override
        public boolean isConnected() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Class<?> tapjoyClass = Class.forName("com.tapjoy.Tapjoy");
            return (Boolean)tapjoyClass.getMethod("isLimitedConnected").invoke(null);
        }

        @Override
        public void connect() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Class<?> tapjoyClass = Class.forName("com.tapjoy.Tapjoy");
            Class<?> tjConnectListenerClass = Class.forName("com.tapjoy.TJConnectListener");

            // setDebugEnabled is called only when debugging is on, so false is never passed to the
            // SDK.
            if (debugEnabled) {
                tapjoyClass.getMethod("setDebugEnabled", boolean.class).invoke(null, debugEnabled);
                formatLog("setDebugEnabled(" + debugEnabled + ")", (Object[]) null);
            }

            formatLog("call limitedConnect.", (Object[]) null);
            // limitedConnect takes context, key and listener; success and failure arrive through
            // the same TJConnectListenerHandler as the standard flow.
            Method connectMethod = tapjoyClass.getMethod("limitedConnect", Context.class, String.class, tjConnectListenerClass);
            connectMethod.invoke(null, activity.getApplicationContext(), sdkKey,
                    createProxy(tjConnectListenerClass, new TJConnectListenerHandler()));
        }

        @Override
        public Object getPlacement() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Class<?> tapjoyClass = Class.forName("com.tapjoy.Tapjoy");
            // Same lazy creation and tagging as the simple connector, but via getLimitedPlacement.
            if (placement == null) {
                Class<?> tJPlacementListenerClass = Class.forName("com.tapjoy.TJPlacementListener");
                Method getPlacementMethod = tapjoyClass.getMethod("getLimitedPlacement", String.class, tJPlacementListenerClass);
                placement = getPlacementMethod.invoke(null, placementName,
                        createProxy(tJPlacementListenerClass, new TJPlacementListenerHandler()));

                Class<?> tJplacementClass = Class.forName("com.tapjoy.TJPlacement");
                tJplacementClass.getMethod("setMediationName", String.class).invoke(placement, "ad-generation");
                formatLog("setMediationName(ad-generation)", (Object[]) null);

                tJplacementClass.getMethod("setAdapterVersion", String.class).invoke(placement, VAMP.SDKVersion());
                formatLog("setAdapterVersion(" + VAMP.SDKVersion() + ")", (Object[]) null);
            }
            return placement;
        }
    }
}
