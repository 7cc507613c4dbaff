/*
 * Adapts a rewarded-video ad SDK to the mediation base class using only reflection, so this code
 * builds and runs whether or not that SDK is on the classpath. init stores the trimmed app and
 * slot ids, and isSdkAvailable checks that every needed SDK class can be found. loadAd initializes
 * the SDK once, with a config built from the privacy settings, then creates the video object,
 * attaches a dynamic-proxy listener and starts an asynchronous load. FiveListenerHandler turns SDK
 * callbacks for this slot into sendResult action codes. showAd needs a loaded state, and release
 * drops the video object.
 */
package jp.obnotia.vamp.mediation.adnw;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EnumSet;

import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.VAMPPrivacySettings;
import jp.obnotia.vamp.AdResult;
import jp.obnotia.vamp.device.DebugLog;
import jp.obnotia.vamp.device.RequestParams;

import org.json.JSONObject;

public class FIVEMediation extends RewardedAd {

    /**
     * Typed as Object because the SDK class is reached only through reflection. It is null before
     * loadAd and after release, and isLoaded treats null as "not allocated" by throwing.
     */
    private Object videoReward;
    private String appId;
    /**
     * Used both to construct the video object and to filter listener callbacks, so events for
     * other slots are ignored.
     */
    private String slotId;

    @Override
    boolean isLoaded() throws CallBeforeAllocException {
        // Throwing here rather than returning false lets showAd and the caller tell "never loaded"
        // apart from "loaded but not ready".
        if (this.videoReward == null) {
            throw new CallBeforeAllocException();
        }

        String state;
        try {
            // getState returns an SDK enum, and its toString is compared by name so this code
            // needs no compile-time reference to the enum type.
            state = Class.forName("com.five_corp.ad.FiveAdVideoReward").getMethod("getState").invoke(videoReward).toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Any reflection failure falls back to a sentinel that never equals "LOADED", so a
            // broken SDK reads as not loaded instead of propagating an exception.
            state = "ERROR";
        }

        return state.equals("LOADED");
    }

    /**
     * Builds a diagnostic snapshot of an SDK ad object by calling its getters reflectively. Null
     * strings and enums become "" so every key is always present. Any failure, including a missing
     * method, returns null, and both callers check for that.
     */
    private JSONObject adInfoToJson(Object fiveAdInterface) {
        try {
            Class<?> fiveAdInterfaceClass = Class.forName("com.five_corp.ad.FiveAdInterface");
            String slotId = (String)fiveAdInterfaceClass.getMethod("getSlotId").invoke(fiveAdInterface);
            Object creativeType = fiveAdInterfaceClass.getMethod("getCreativeType").invoke(fiveAdInterface);
            boolean isSoundEnabled = (boolean)fiveAdInterfaceClass.getMethod("isSoundEnabled").invoke(fiveAdInterface);
            String fiveAdTag = (String)fiveAdInterfaceClass.getMethod("getFiveAdTag").invoke(fiveAdInterface);
            Object state = fiveAdInterfaceClass.getMethod("getState").invoke(fiveAdInterface);

            JSONObject json = new JSONObject();
            json.put("slotId", slotId != null ? slotId : "");
            json.put("creativeType", creativeType != null ? creativeType : "");
            json.put("isSoundEnabled", isSoundEnabled);
            json.put("fiveAdTag", fiveAdTag != null ? fiveAdTag : "");
            json.put("state", state != null ? state : "");

            return json;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Pretty-prints the snapshot with an indent of 4 for the debug log. The callbacks call this
     * only when VAMP.isDebugMode() is true, and it swallows its own errors so logging can never
     * break callback handling.
     */
    private void logAdInterface(Object fiveAdInterface) {
        try {
            JSONObject jsonObject = adInfoToJson(fiveAdInterface);
            if (jsonObject != null) {
                DebugLog.log(buildLogMessage("FiveInterface:" + jsonObject.toString(4), (Object[]) null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    void init(String appId, JSONObject params) {
        // A null appId stays null, while a non-null one is trimmed so stray whitespace from
        // configuration does not reach the SDK config.
        this.appId = appId == null ? appId : appId.trim();

        // params must be non-null. optString returns an empty string, not null, when the key is
        // absent.
        this.slotId = params.optString("slotId");
        if (this.slotId != null) {
            this.slotId = this.slotId.trim();
        }

        DebugLog.log(getNetworkName() + " SDK ver." + getSdkVersion() + " appId:" + this.appId + " slotId:" + this.slotId);
    }

    @Override
    boolean isSupported() {
        // Only Android API level 21 and higher is reported as supported.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    public String getNetworkName() {
        return "LINEAds";
    }

    @Override
    public String getSdkVersion() {
        return "Unknown";
    }

    @Override
    boolean isSdkAvailable() {
        // All nine classes must load. The first missing one returns false, so a partial or
        // mismatched SDK counts as unavailable rather than failing later inside loadAd.
        try {
            Class.forName("com.five_corp.ad.FiveAdConfig");
            Class.forName("com.five_corp.ad.FiveAdFormat");
            Class.forName("com.five_corp.ad.FiveAd");
            Class.forName("com.five_corp.ad.FiveAdVideoReward");
            Class.forName("com.five_corp.ad.FiveAdListener");
            Class.forName("com.five_corp.ad.FiveAdInterface");
            Class.forName("com.five_corp.ad.NeedChildDirectedTreatment");
            Class.forName("com.five_corp.ad.NeedGdprNonPersonalizedAdsTreatment");
            Class.forName("com.five_corp.ad.FiveAdAgeRating");
        } catch (ClassNotFoundException e) {
            return false;
        }

        return true;
    }

    @Override
    boolean loadAd() throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        // Each of the reflective exceptions declared on this method propagates to the caller.
        // Nothing here catches them.
        Class<?> fiveAdClass = Class.forName("com.five_corp.ad.FiveAd");
        Class<?> fiveAdVideoRewardClass = Class.forName("com.five_corp.ad.FiveAdVideoReward");
        Class<?> fiveListenerClass = Class.forName("com.five_corp.ad.FiveAdListener");

        // The SDK keeps global initialized state. The config below is built and applied only on
        // the first load, so privacy settings changed afterwards are not re-applied on later
        // loads.
        Boolean isInitialized = (Boolean)fiveAdClass.getMethod("isInitialized").invoke(null);
        if (!isInitialized) {
            Class<?> adConfigClass = Class.forName("com.five_corp.ad.FiveAdConfig");
            Class<?> adFormatClass = Class.forName("com.five_corp.ad.FiveAdFormat");

            // The config is built with the app id stored by init, so init must run before loadAd.
            Object config = adConfigClass.getConstructor(new Class[]{String.class}).newInstance(new Object[]{this.appId});

            Field formatsField = adConfigClass.getField("formats");
            // Enum constants are matched by upper-cased name. The formats set is limited to
            // VIDEO_REWARD alone. If no constant matches, the field keeps whatever default the
            // constructor gave it.
            for (Object value : adFormatClass.getEnumConstants()) {
                if (value.toString().toUpperCase().equals("VIDEO_REWARD")) {
                    formatsField.set(config, EnumSet.of((Enum)value));
                    DebugLog.log(buildLogMessage("FiveAdFormat:" + value.toString(), (Object[]) null));
                    break;
                }
            }

            // Mirrors the mediation layer's test mode into the SDK config and logs the value read
            // back from it.
            Field isTestField = adConfigClass.getField("isTest");
            isTestField.setBoolean(config, VAMP.isTestMode());
            DebugLog.log(buildLogMessage("FiveAdConfig isTest:" + isTestField.getBoolean(config), (Object[]) null));

            // fiveAdAgeRating
            if (VAMPPrivacySettings.underAgeOfConsent() != VAMPPrivacySettings.UnderAgeOfConsent.UNKNOWN) {
                Class<?> ageRatingClass = Class.forName("com.five_corp.ad.FiveAdAgeRating");
                Field ageRatingField = adConfigClass.getField("fiveAdAgeRating");
                // An under-age user (TRUE) maps to the AGE_ALL rating and FALSE maps to
                // AGE_18_AND_OVER. UNKNOWN skips the block, leaving the SDK default. The value is
                // read back through the getter only for logging.
                String status = VAMPPrivacySettings.underAgeOfConsent() == VAMPPrivacySettings.UnderAgeOfConsent.TRUE ? "AGE_ALL" : "AGE_18_AND_OVER";
                for (Object value : ageRatingClass.getEnumConstants()) {
                    if (value.toString().toUpperCase().equals(status)) {
                        ageRatingField.set(config, value);
                        Object age = adConfigClass.getMethod("getFiveAdAgeRating").invoke(config);
                        DebugLog.log(buildLogMessage("fiveAdAgeRating = " + (age != null ? age.toString() : ""), (Object[]) null));
                        break;
                    }
                }
            }

            // consent
            if (VAMPPrivacySettings.getConsentStatus() != VAMPPrivacySettings.ConsentStatus.UNKNOWN) {
                Class<?> nonPersonalizedAdsClass = Class.forName("com.five_corp.ad.NeedGdprNonPersonalizedAdsTreatment");
                Field nonPersonalizedAdsField = adConfigClass.getField("needGdprNonPersonalizedAdsTreatment");
                // The flag is inverted: ACCEPTED consent yields "FALSE" (no non-personalized
                // treatment needed), and any other known status yields "TRUE". For example, a
                // denied status sets needGdprNonPersonalizedAdsTreatment to its TRUE constant.
                String status = VAMPPrivacySettings.getConsentStatus() == VAMPPrivacySettings.ConsentStatus.ACCEPTED ? "FALSE" : "TRUE";
                for (Object value : nonPersonalizedAdsClass.getEnumConstants()) {
                    if (value.toString().toUpperCase().equals(status)) {
                        nonPersonalizedAdsField.set(config, value);
                        Object nonPersonalizedAds = adConfigClass.getMethod("getNeedGdprNonPersonalizedAdsTreatment").invoke(config);
                        DebugLog.log(buildLogMessage("needGdprNonPersonalizedAdsTreatment = " + (nonPersonalizedAds != null ? nonPersonalizedAds.toString() : ""), (Object[]) null));
                        break;
                    }
                }
            }

            // child directed
            if (VAMPPrivacySettings.getChildDirected() != VAMPPrivacySettings.ChildDirected.UNKNOWN) {
                Class<?> childDirectedClass = Class.forName("com.five_corp.ad.NeedChildDirectedTreatment");
                Field childDirectedField = adConfigClass.getField("needChildDirectedTreatment");
                // Maps directly: TRUE becomes the SDK's TRUE constant and FALSE becomes FALSE.
                // UNKNOWN leaves the field untouched, as with the other privacy blocks.
                String status = VAMPPrivacySettings.getChildDirected() == VAMPPrivacySettings.ChildDirected.TRUE ? "TRUE" : "FALSE";
                for (Object value : childDirectedClass.getEnumConstants()) {
                    if (value.toString().toUpperCase().equals(status)) {
                        childDirectedField.set(config, value);
                        Object childDirected = adConfigClass.getMethod("getNeedChildDirectedTreatment").invoke(config);
                        DebugLog.log(buildLogMessage("needChildDirectedTreatment = " + (childDirected != null ? childDirected.toString() : ""), (Object[]) null));
                        break;
                    }
                }
            }

            // initialize is static, so it is invoked with a null target. The activity is passed as
            // the Context argument, and all config fields must be set before this call.
            fiveAdClass.getMethod("initialize", new Class[]{Context.class, adConfigClass}).invoke(null, new Object[]{this.activity, config});
        }

        // A new video object is created on every load, replacing any earlier reference. It is tied
        // to the current activity and slot.
        this.videoReward = fiveAdVideoRewardClass.getConstructor(new Class[]{Activity.class, String.class}).newInstance(new Object[]{this.activity, this.slotId});

        // createProxy yields an object implementing the SDK listener interface, and every listener
        // call is routed to FiveListenerHandler.invoke.
        Object fiveListener = createProxy(fiveListenerClass, new FiveListenerHandler());
        fiveAdVideoRewardClass.getMethod("setListener", new Class[]{fiveListenerClass}).invoke(this.videoReward, new Object[]{fiveListener});
        // The load is asynchronous, so returning true only means the request started. The outcome
        // arrives later through onFiveAdLoad or onFiveAdError.
        fiveAdVideoRewardClass.getMethod("loadAdAsync").invoke(this.videoReward);

        return true;
    }

    @Override
    void showAd() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, CallBeforeAllocException {
        // isLoaded itself throws when nothing was allocated. A false result, meaning allocated but
        // not in the LOADED state, is turned into the same exception type with a more specific
        // message.
        if (!isLoaded()) {
            throw new CallBeforeAllocException("onShow error. Check if rewardedVideoAd has been loaded successfully.");
        }

        Class.forName("com.five_corp.ad.FiveAdVideoReward").getMethod("show").invoke(videoReward);
    }

    @Override
    void release() {
        // Only the reference is dropped. After this, isLoaded and showAd throw until the next
        // loadAd.
        this.videoReward = null;
    }

    /**
     * Dispatches SDK listener calls by method name. Every branch returns null, and callbacks whose
     * ad slot differs from this instance's slotId are ignored after optional debug logging.
     */
    private class FiveListenerHandler implements InvocationHandler {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        public Object invoke(Object proxy, Method method, Object[] args) {
            String methodName = method.getName();
            DebugLog.log(buildLogMessage(String.format("%s called.", methodName), args));
            switch (methodName) {
                case "onFiveAdLoad":
                    try {
                        Class<?> fiveAdInterfaceClass = Class.forName("com.five_corp.ad.FiveAdInterface");
                        // The ad object is expected as the first argument. Missing arguments are
                        // logged as an error and no result is sent.
                        if (args.length >= 1) {
                            Object fiveAdInterface = args[0];

                            String slotId = (String)fiveAdInterfaceClass.getMethod("getSlotId").invoke(fiveAdInterface);
                            if (VAMP.isDebugMode()) {
                                logAdInterface(fiveAdInterface);
                            }
                            // Debug logging happens before this filter, so ads from other slots
                            // still appear in the log even though they produce no result.
                            if (FIVEMediation.this.slotId == null || !FIVEMediation.this.slotId.equals(slotId)) {
                                return null;
                            }

                            // A load success for this slot is reported with action code 128.
                            FIVEMediation.this.sendResult(new AdResult(128, "LINEAds"));
                        } else {
                            DebugLog.error(buildLogMessage("invalid arguments", (Object[]) null));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;

                case "onFiveAdStart":
                    try {
                        Class<?> fiveAdInterfaceClass = Class.forName("com.five_corp.ad.FiveAdInterface");
                        if (args.length >= 1) {
                            Object fiveAdInterface = args[0];

                            String slotId = (String)fiveAdInterfaceClass.getMethod("getSlotId").invoke(fiveAdInterface);
                            if (VAMP.isDebugMode()) {
                                logAdInterface(fiveAdInterface);
                            }
                            if (FIVEMediation.this.slotId == null || !FIVEMediation.this.slotId.equals(slotId)) {
                                return null;
                            }

                            // initialVideoStart acts as a one-shot gate. The first start clears it
                            // and runs the start handling, while a repeated start is reported as
                            // an ad-network error and sends no second result.
                            if (!FIVEMediation.this.initialVideoStart) {
                                FIVEMediation.this.reportError(methodName, VAMPError.ADNETWORK_ERROR, "", "initialVideoStart is false.");
                                DebugLog.log(buildLogMessage("onFiveAdStart has already been called.", (Object[]) null));
                                return null;
                            }
                            FIVEMediation.this.initialVideoStart = false;
                            FIVEMediation.this.handleVideoStart();

                            // The start result (action 64) is sent only after handleVideoStart has
                            // run.
                            FIVEMediation.this.sendResult(new AdResult(64, "LINEAds"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;

                // Replay, pause, resume and image-impression callbacks are deliberately consumed
                // without any action.
                case "onFiveAdReplay":
                    return null;

                case "onFiveAdViewThrough":
                    try {
                        Class<?> fiveAdInterfaceClass = Class.forName("com.five_corp.ad.FiveAdInterface");
                        if (args.length >= 1) {
                            Object fiveAdInterface = args[0];

                            String slotId = (String)fiveAdInterfaceClass.getMethod("getSlotId").invoke(fiveAdInterface);
                            if (VAMP.isDebugMode()) {
                                logAdInterface(fiveAdInterface);
                            }
                            if (FIVEMediation.this.slotId == null || !FIVEMediation.this.slotId.equals(slotId)) {
                                return null;
                            }

                            // A completed view-through for this slot goes to the base class
                            // completion handling. No result is sent directly here.
                            FIVEMediation.this.handleVideoComplete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;

                case "onFiveAdClick":
                    try {
                        Class<?> fiveAdInterfaceClass = Class.forName("com.five_corp.ad.FiveAdInterface");
                        if (args.length >= 1) {
                            Object fiveAdInterface = args[0];

                            String slotId = (String)fiveAdInterfaceClass.getMethod("getSlotId").invoke(fiveAdInterface);
                            if (VAMP.isDebugMode()) {
                                logAdInterface(fiveAdInterface);
                            }
                            if (FIVEMediation.this.slotId == null || !FIVEMediation.this.slotId.equals(slotId)) {
                                return null;
                            }

                            // A click for this slot is reported with action code 512.
                            FIVEMediation.this.sendResult(new AdResult(512, "LINEAds"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;

                case "onFiveAdPause":
                    return null;

                case "onFiveAdResume":
                    return null;

                case "onFiveAdClose":
                    try {
                        Class<?> fiveAdInterfaceClass = Class.forName("com.five_corp.ad.FiveAdInterface");
                        if (args.length >= 1) {
                            Object fiveAdInterface = args[0];

                            String slotId = (String)fiveAdInterfaceClass.getMethod("getSlotId").invoke(fiveAdInterface);
                            if (VAMP.isDebugMode()) {
                                logAdInterface(fiveAdInterface);
                            }
                            if (FIVEMediation.this.slotId == null || !FIVEMediation.this.slotId.equals(slotId)) {
                                return null;
                            }

                            // The same one-shot pattern as the start gate, applied to
                            // initialVideoComplete: only the first close sends action 12, and
                            // later closes are reported as errors.
                            if (!FIVEMediation.this.initialVideoComplete) {
                                FIVEMediation.this.reportError(methodName, VAMPError.ADNETWORK_ERROR, "", "initialVideoComplete is false.");
                                DebugLog.log(buildLogMessage("onFiveAdClose has already been called.", (Object[]) null));
                                return null;
                            }
                            FIVEMediation.this.initialVideoComplete = false;

                            FIVEMediation.this.sendResult(new AdResult(12, "LINEAds"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;

                case "onFiveAdError":
                    try {
                        Class<?> fiveAdInterfaceClass = Class.forName("com.five_corp.ad.FiveAdInterface");
                        // The SDK passes the ad object first and the error second. At least two
                        // arguments are required, otherwise an error is logged.
                        if (args.length >= 2) {
                            Object fiveAdError = args[1];
                            Object fiveAdInterface = args[0];

                            String slotId = (String)fiveAdInterfaceClass.getMethod("getSlotId").invoke(fiveAdInterface);
                            if (VAMP.isDebugMode()) {
                                logAdInterface(fiveAdInterface);
                            }
                            if (FIVEMediation.this.slotId == null || !FIVEMediation.this.slotId.equals(slotId)) {
                                return null;
                            }

                            DebugLog.log(buildLogMessage("Five error code:" + fiveAdError, (Object[]) null));

                            JSONObject jsonObject = adInfoToJson(fiveAdInterface);

                            String adInfo = jsonObject != null ? jsonObject.toString() : "";
                            // Extra context for reportError combining the ad snapshot with both
                            // one-shot flags, so the log shows how far playback had progressed
                            // when the error occurred.
                            String params = adInfo + " initialiVideoStart:" + FIVEMediation.this.initialVideoStart;
                            params += " initialiVideoComplete:" + FIVEMediation.this.initialVideoComplete;

                            // The action depends on phase. An error while the base class is still
                            // loading becomes 16, and any later error, such as during playback,
                            // becomes 256.
                            int action = (isLoading()) ? 16 : 256;

                            VAMPError error = VAMPError.ADNETWORK_ERROR;

                            // String.valueOf turns a null error into "null", so only an actual
                            // NO_FILL matches. That case becomes NO_ADSTOCK and is also sent to
                            // reportError, while every other error is sent as ADNETWORK_ERROR
                            // without a separate report.
                            if ("NO_FILL".equals(String.valueOf(fiveAdError))) {
                                error = VAMPError.NO_ADSTOCK;

                                FIVEMediation.this.reportError(methodName, error, fiveAdError != null ? fiveAdError.toString() : "", "FiveAdInterface:" + params);
                            }

                            // For example, a NO_FILL received while loading sends AdResult(16,
                            // "LINEAds", NO_ADSTOCK, ...) carrying the ad snapshot JSON, or an
                            // empty string if building it failed.
                            FIVEMediation.this.sendResult(new AdResult(action, "LINEAds", error, new RequestParams().addValue(adInfo)));
                        } else {
                            DebugLog.error(buildLogMessage("Invalid arguments", (Object[]) null));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;

                case "onFiveAdImpressionImage":
                    return null;
            }

            // Listener methods not named above also return null, which is acceptable because the
            // proxied listener methods return nothing.
            return null;
        }
    }
}
