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

        // The popup is anchored to the tapped menu button.
        this.toolbar.showMenu(v);
    }

}
