/*
 * Click listener that does nothing; its constructor argument is neither stored nor used.
 */
package jp.obnotia.vamp.player.view;

import android.view.View;

class EmptyClickListener
        implements View.OnClickListener {

    EmptyClickListener(final WebContainerView webInnerView) {
    }

    @Override
    public void onClick(final View v) {

        // No Op.
    }

}
