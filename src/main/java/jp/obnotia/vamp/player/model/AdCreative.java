package jp.obnotia.vamp.player.model;

import java.io.Serializable;

/**
 * Built only through the factories, each of which runs validate to derive resolvedUrl.
 */
public class AdCreative implements Serializable {

    private int width;
    private int height;
    private String mimeType;
    private String mediaUrl;
    private String clickUrl;
    private String adParameters;

    private ExtensionType type = ExtensionType.NORMAL;
    // フォールバック URL
    private String resolvedUrl;
    private String extra = "";

    private AdCreative() {
    }

    public static AdCreative create(int width, int height, String mimeType, String mediaUrl,
                                    String clickUrl, String adParameters, String adId) {
        AdCreative creative = new AdCreative();
        creative.width = width;
        creative.height = height;
        creative.mimeType = mimeType;
        creative.mediaUrl = mediaUrl;
        creative.clickUrl = clickUrl;
        creative.adParameters = adParameters;
        creative.validate();
        return creative;
    }

    public static AdCreative createApvExtension(String clickUrl) {
        AdCreative creative = new AdCreative();
        creative.type = ExtensionType.APV_EXTENSION;
        // The APV click URL is stored as mediaUrl, so validate turns it into resolvedUrl.
        creative.mediaUrl = clickUrl;
        creative.validate();
        return creative;
    }

    public static AdCreative createApcExtension(String resourceUrl, String mimeType, String creativeType) {
        AdCreative creative = new AdCreative();
        creative.type = ExtensionType.APC_EXTENSION;
        creative.mediaUrl = resourceUrl;
        // For APC, extra holds the creative type.
        creative.mimeType = mimeType;
        creative.extra = creativeType;
        creative.validate();
        return creative;
    }

    /**
     * A non-empty clickUrl leaves everything unchanged and resolvedUrl null. Otherwise a non-empty
     * mediaUrl becomes resolvedUrl for extensions and gif/jpeg/png, and is dropped for anything
     * else. If both are empty, nothing changes.
     */
    private void validate() {
        // click URL を優先
        if (clickUrl != null && clickUrl.length() > 0) {
        } else if (mediaUrl != null && mediaUrl.length() > 0) {
            // 拡張 (APV / APC) またはイメージの場合は mediaUrl をフォールバック URL にする
            if (type == ExtensionType.APV_EXTENSION
                    || type == ExtensionType.APC_EXTENSION
                    || "image/gif".equalsIgnoreCase(mimeType)
                    || "image/jpeg".equalsIgnoreCase(mimeType)
                    || "image/png".equalsIgnoreCase(mimeType)) {
                // The mime types are compared ignoring case, so "IMAGE/PNG" also qualifies.
                resolvedUrl = mediaUrl;
            } else {
                // それ以外の場合 mediaUrl は破棄
                mediaUrl = null;
            }
        }
    }

    public enum ExtensionType {
        NORMAL, APV_EXTENSION, APC_EXTENSION;
    }

    /**
     * Extra data (set for APC extension)
     *
     * @return Extra data
     */
    public String getExtra() {
        return extra;
    }

    /**
     * Ad parameters
     *
     * @return Ad parameters
     */
    public String getAdParameters() {
        return adParameters;
    }

    /**
     * Height
     *
     * @return height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Click Url
     *
     * @return click Url
     */
    public String getClickUrl() {
        return clickUrl;
    }

    /**
     * Fallback URL resolved for extensions and images
     *
     * @return resolved URL
     */
    public String getResolvedUrl() {
        return resolvedUrl;
    }

    /**
     * Width
     *
     * @return width
     */
    public int getWidth() {
        return width;
    }

    /**
     * companion APC?
     *
     * @return true when companion is for APC
     */
    public boolean isCompanion() {
        // Only APC creatives count as companions.
        return type == ExtensionType.APC_EXTENSION;
    }

    /**
     * @return true when mediaUrl or clickUrl is not empty
     */
    public boolean hasUrl() {
        // After validate, a NORMAL non-image creative with no clickUrl returns false here.
        if (mediaUrl != null && mediaUrl.length() > 0)
            return true;
        if (clickUrl != null && clickUrl.length() > 0)
            return true;
        return false;
    }

}
