/*
 * Turns a parsed VAST ad into AR content. It picks whichever of the outer or wrapped ad has the
 * AdSystem title VAMP-AR, parses that ad's XML again through an ArMacroTracker tied to this
 * container's uuid, and pulls the model URL and an optional scale out of the raw XML with regular
 * expressions. Every failure path returns null instead of throwing.
 */
package jp.obnotia.vamp.ar;

import android.content.Context;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.obnotia.vamp.request.VastAd;
import jp.obnotia.vamp.request.VastParser;
import jp.obnotia.vamp.util.ProgressParser;
import jp.obnotia.vamp.device.DebugLog;

public class ArContent {

    private VastAd vast;
    private String contentUrl;
    private float scale = 1.0f;
    /**
     * A random value per instance, passed to ArMacroTracker as the value substituted for {UKEY} in
     * tracking URLs.
     */
    private String uuid = UUID.randomUUID().toString();

    public static ArContent create(Context context, VastAd vast, boolean isOptOut) {
        ArContent arVASTContainer = new ArContent();

        if (vast == null) {
            return null;
        }

        String adSystem = vast.getTitle();
        String wrappedSystem = "";

        VastAd wrappedAd = vast.getWrappedAd();
        if (wrappedAd != null) {
            wrappedSystem = wrappedAd.getTitle();
        }

        // <AdSystem>VAMP-AR</AdSystem>
        if (ProgressParser.isEmpty(adSystem) && ProgressParser.isEmpty(wrappedSystem)) {
            DebugLog.w("AdSystem not found.");
            return null;
        }

        // The outer ad wins when its title is VAMP-AR. Otherwise the wrapped ad must carry that
        // title and replaces vast, so the XML read below comes from whichever ad matched.
        if (ProgressParser.isEmpty(adSystem) || (adSystem.equals("VAMP-AR") == false)) {
            if (ProgressParser.isEmpty(wrappedSystem) || (wrappedSystem.equals("VAMP-AR") == false)) {
                return null;
            }
            vast = vast.getWrappedAd();
        }

        String vastXml = vast.getXml();

        try {
            arVASTContainer.vast = new VastParser().parse(
                    new ArMacroTracker(context, vastXml, arVASTContainer.uuid, isOptOut));
        } catch (VastParser.VastParseException e) {
            return null;
        }

        // The CDATA body must sit on one line, because . does not match line breaks without
        // DOTALL. MULTILINE only changes ^ and $, which this pattern does not use.
        String targetString = "<_3DFile\\s*type=\"sfb\"[\\s|]*>[\\s|\u3000]*<!\\[CDATA\\[(.*)\\]\\]>[\\s|\u3000]*</_3DFile>";
        Pattern pattern = Pattern.compile(targetString, Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(vastXml);
        boolean matchFound = matcher.find();
        if (!matchFound) {
            DebugLog.w("3D File tag not found.");
            return null;
        }

        arVASTContainer.contentUrl = matcher.group(1).trim();

        targetString = "<_3DFileScale>[\\s|\u3000]*(.*)[\\s|\u3000]*</_3DFileScale>";
        pattern = Pattern.compile(targetString);
        matcher = pattern.matcher(vastXml);
        matchFound = matcher.find();
        if (matchFound) {
            try {
                // A value such as 0.5 replaces the default 1.0. Zero, negatives, NaN and
                // unparsable text leave 1.0 in place.
                float scale = Float.valueOf(matcher.group(1).trim());
                if (scale > 0) {
                    arVASTContainer.scale = scale;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return arVASTContainer;
    }

    public ArContent() {
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public float getScale() {
        return scale;
    }

    public VastAd getVast() {
        return vast;
    }
}
