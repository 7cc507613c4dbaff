package jp.obnotia.vamp.player.view;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class TitleChromeClient
        extends WebChromeClient {

    final WebContainerView owner;

    TitleChromeClient(final WebContainerView webInnerView) {

        this.owner = webInnerView;
    }

    @Override
    public void onReceivedTitle(final WebView view,
                                final String title) {

        super.onReceivedTitle(view, title);
        // Replaces the blank title set when navigation started with the page's own title.
        this.owner.toolbar.setTitle(title);
    }

}
