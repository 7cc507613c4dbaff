/*
 * Creative resource holding a URL or code plus optional HTML or CSS text, built only through the
 * two factories so validate always runs. For a normal resource whose only content is a URL, the
 * URL is kept only for GIF, JPEG or PNG mime types; hasContent then tells whether anything usable
 * remains.
 */
package jp.obnotia.vamp.request;

import java.io.Serializable;

public class MediaResource implements Serializable {

    public enum ResourceKind {
        NORMAL,
        APC_EXTENSION,
    }

    private ResourceKind kind = ResourceKind.NORMAL;
    private String url;
    private String htmlResource;
    private String mimeType;

    private MediaResource() {

    }

    public static MediaResource ofStatic(int width, int height,
                                         String mimeType, String resourceUrl, String htmlResource, String creativeType, String adSlotId) {
        final MediaResource item = new MediaResource();
        item.mimeType = mimeType;
        item.url = resourceUrl;
        item.htmlResource = htmlResource;
        item.validate();

        return item;
    }

    /**
     * The code goes into url and the CSS into htmlResource; the APC_EXTENSION kind keeps the code
     * even when the CSS is empty.
     */
    public static MediaResource ofApcExtension(String code, String css, String adSlotId) {
        final MediaResource item = new MediaResource();
        item.kind = ResourceKind.APC_EXTENSION;
        item.url = code;
        item.htmlResource = css;
        item.validate();

        return item;
    }

    /**
     * For example, a NORMAL resource with mimeType "video/mp4", a non-empty url and no
     * htmlResource passes every early return, loses its url, and hasContent then returns false.
     */
    private void validate() {
        if (this.htmlResource != null && this.htmlResource.length() > 0) {
            return;
        }

        if (this.url == null || this.url.length() <= 0) {
            return;
        }

        if (this.kind == ResourceKind.APC_EXTENSION) {
            return;
        }

        if ("image/gif".equalsIgnoreCase(this.mimeType)
                || "image/jpeg".equalsIgnoreCase(this.mimeType)
                || "image/png".equalsIgnoreCase(this.mimeType)) {
            return;
        }

        this.url = null;
    }

    public boolean hasContent() {
        return ((this.url != null && this.url.length() > 0)
                      || (this.htmlResource != null && this.htmlResource.length() > 0));
    }
}
