/*
 * Sends the "close_button" action through the toolbar's menu listener when the close icon is
 * tapped. The listener must be a ToolbarCallbacks instance; with no listener the tap is ignored.
 */
package jp.obnotia.vamp.player.view;

import android.view.View;

class CloseClickListener
        implements View.OnClickListener {

    final ToolbarView toolbar;

    CloseClickListener(final ToolbarView toolbar) {

        this.toolbar = toolbar;
    }

    @Override
    public void onClick(final View v) {

        //noinspection ConstantConditions
        if (this.toolbar.menuListener != null) {
            ((ToolbarCallbacks) this.toolbar.menuListener).outer.callbackToolbarAction("close_button");
        }
    }

}
