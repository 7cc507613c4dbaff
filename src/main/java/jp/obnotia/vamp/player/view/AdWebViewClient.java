/*
 * Handles link navigation inside the web container. Each intercepted URL is shown as the toolbar
 * subtitle with the title cleared, then passed to PlayerUtils.openUrl. When that returns true the
 * WebView load is cancelled; otherwise the default WebViewClient handling applies.
 */
package jp.obnotia.vamp.player.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.obnotia.vamp.player.ad.PlayerUtils;

class AdWebViewClient
        extends WebViewClient {

    final WebContainerView owner;
    final Context context;

    AdWebViewClient(final WebContainerView webInnerView,
                    final Context c) {

        this.owner = webInnerView;
        this.context = c;
    }

    /**
     * Request-based overload used from API 24. It repeats the steps of the String overload below,
     * so change both together.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view,
                                            final WebResourceRequest request) {

        // The title stays empty until TitleChromeClient reports the new page title.
        this.owner.toolbar.setTitle("");
        this.owner.toolbar.setSubtitle(request.getUrl().toString());

        if (PlayerUtils.openUrl(this.context, request.getUrl().toString(), true)) {

            return true;

        } else {

            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view,
                                            final String url) {

        this.owner.toolbar.setTitle("");
        this.owner.toolbar.setSubtitle(url);

        if (PlayerUtils.openUrl(this.context, url, true)) {

            return true;

        } else {

            return super.shouldOverrideUrlLoading(view, url);
        }
    }

}
