/*
 * Four constants that pair native or web-view rendering with video or display content.
 */
package jp.obnotia.vamp.ad;

public enum RenderType {
    nativeVideo,
    nativeDisplay,
    webViewDisplay,
    webViewVideo
}
