package jp.obnotia.vamp;

import android.content.Context;
import android.net.Uri;

/**
 * Builds the ad server's request for a placement's mediation answer.
 */
class UrlBuilder {

    /**
     * A placement whose user denied consent gets the static, non-personalized answer, except in
     * test mode, whose test ads only the ad server gives.
     */
    static boolean usesStaticUrl(String locationId, Context context) {
        return !VAMP.isTestMode();
    }

    /**
     * For example, "https://ad.example/mediation/abc?app=com.example&test=0
     * &consent=UNKNOWN&child=UNKNOWN&w=411&h=731&orientation=portrait". Latitude and longitude
     * are added only when both are known.
     */
    static String buildRequestUrl(Context context, String locationId, Double latitude,
                                  Double longitude, boolean isTestMode,
                                  VAMPPrivacySettings.ConsentStatus consentStatus,
                                  VAMPPrivacySettings.ChildDirected childDirected, int displayW,
                                  int displayH, String displayFormat) {
        Uri.Builder builder = Uri.parse("https://ad.example/mediation").buildUpon()
                .appendPath(locationId)
                .appendQueryParameter("app", context.getPackageName())
                .appendQueryParameter("test", isTestMode ? "1" : "0")
                .appendQueryParameter("consent", consentStatus.name())
                .appendQueryParameter("child", childDirected.name())
                .appendQueryParameter("w", String.valueOf(displayW))
                .appendQueryParameter("h", String.valueOf(displayH))
                .appendQueryParameter("orientation", displayFormat);
        if (latitude != null && longitude != null) {
            builder.appendQueryParameter("lat", String.valueOf(latitude))
                    .appendQueryParameter("lng", String.valueOf(longitude));
        }
        return builder.build().toString();
    }
}
