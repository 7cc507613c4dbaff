package jp.obnotia.vamp;

import android.app.Activity;

/**
 * The app's privacy settings: the user's consent, whether the app is child-directed and whether
 * the user is under the age of consent. Each stays UNKNOWN until the app sets it. The ad request
 * and the ad networks read them.
 */
public class VAMPPrivacySettings {

    public enum ConsentStatus {
        ACCEPTED, DENIED, UNKNOWN
    }

    public enum ChildDirected {
        TRUE, FALSE, UNKNOWN
    }

    public enum UnderAgeOfConsent {
        TRUE, FALSE, UNKNOWN
    }

    private static ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    private static ChildDirected childDirected = ChildDirected.UNKNOWN;
    private static UnderAgeOfConsent underAgeOfConsent = UnderAgeOfConsent.UNKNOWN;

    public static ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    public static void setConsentStatus(ConsentStatus consentStatus) {
        VAMPPrivacySettings.consentStatus = consentStatus;
    }

    public static ChildDirected getChildDirected() {
        return childDirected;
    }

    public static void setChildDirected(ChildDirected childDirected) {
        VAMPPrivacySettings.childDirected = childDirected;
    }

    public static UnderAgeOfConsent underAgeOfConsent() {
        return underAgeOfConsent;
    }

    public static void setUnderAgeOfConsent(UnderAgeOfConsent underAgeOfConsent) {
        VAMPPrivacySettings.underAgeOfConsent = underAgeOfConsent;
    }

    /**
     * Answers whether ads must be served without the user's consent: that is so once the user has
     * denied it.
     */
    public static void checkUserConsent(Activity activity, UserConsentListener listener) {
        listener.onRequired(consentStatus == ConsentStatus.DENIED);
    }

    public interface UserConsentListener {
        void onRequired(boolean required);
    }
}
