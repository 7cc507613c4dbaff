package jp.obnotia.vamp.player.view;

import android.view.View;

class MenuClickListener
        implements View.OnClickListener {

    final ToolbarView toolbar;

    MenuClickListener(final ToolbarView toolbar) {

        this.toolbar = toolbar;
    }

    @Override
    public void onClick(final View v) {

        final ToolbarView self = this.toolbar;
        // The popup is anchored to the tapped menu button.
        self.showMenu(v);
    }

}
