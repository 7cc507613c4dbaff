package jp.obnotia.vamp.player.ad;

/**
 * enum class to define how to open URL
 */
public enum LinkOpenMode {

    /**
     * open URL with system Intent.
     */
    INTENT,

    /**
     * open URL within application's WebView
     */
    WEBVIEW;
}
