/*
 * Vertical layout with a ToolbarView on top and a JavaScript-enabled WebView filling the rest. The
 * toolbar shows each URL while it loads and the page title once known, updated through
 * AdWebViewClient and TitleChromeClient. After destroy, every navigation method returns early or
 * returns a default value.
 */
package jp.obnotia.vamp.player.view;

import android.content.Context;
import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import jp.obnotia.vamp.player.ad.ButtonLabels;
import jp.obnotia.vamp.player.ad.PlayerUtils;

public class WebContainerView
        extends LinearLayout {

    private WebView webView;

    /**
     * Package-visible so AdWebViewClient and TitleChromeClient can update it; null after destroy.
     */
    ToolbarView toolbar;

    public WebContainerView(final Context context,
                            final ToolbarView.MenuListener menuListener) {

        super(context);

        this.setOrientation(LinearLayout.VERTICAL);

        // 背景を押してもイベントは発生させない
        this.setOnClickListener(new EmptyClickListener(this));

        this.toolbar = new ToolbarView(context);
        // Menu labels come from ButtonLabels; a null or empty array keeps the menu icon hidden.
        this.toolbar.setMenuItems(ButtonLabels.labels);
        this.toolbar.setMenuListener(menuListener);
        this.addView(this.toolbar, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        this.webView = new WebView(context);

        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Lets page scripts open windows without a user gesture.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        this.webView.setFocusable(true);
        this.webView.requestFocus();
        this.webView.setWebViewClient(new AdWebViewClient(this, context));
        this.webView.setWebChromeClient(new TitleChromeClient(this));

        this.addView(this.webView, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        this.setBackgroundColor(Color.WHITE);
    }

    public void loadUrl(final String url) {

        if (null == this.webView) {

            return;
        }
        // The subtitle shows the requested URL at once; the page title fills the cleared title
        // when it arrives.
        this.toolbar.setTitle("");
        this.toolbar.setSubtitle(url);

        this.webView.loadUrl(url);
    }

    public boolean canGoBack() {

        if (null == this.webView) {
            return false;
        } else {
            return this.webView.canGoBack();
        }
    }

    /**
     * Loading is stopped before the WebView is destroyed. Both fields are then nulled so later
     * calls hit the null checks instead of a destroyed view. A second call skips both blocks and
     * only calls removeFromParent again.
     */
    public void destroy() {

        if (null != this.webView) {

            this.webView.stopLoading();
            this.webView.destroy();
            this.webView = null;
        }

        if (null != this.toolbar) {

            this.toolbar.reset();
            this.toolbar = null;
        }

        PlayerUtils.removeFromParent(this);
    }

    public String getUrl() {

        if (null == this.webView) {

            return "";

        } else {

            return this.webView.getUrl();
        }
    }

    public void goBack() {

        if (null == this.webView) {
            return;
        } else {
            this.webView.goBack();
        }
    }

    public void reload() {

        if (null == this.webView) {
            return;
        } else {
            this.webView.reload();
        }

    }

}
