package jp.obnotia.vamp.player;

import android.app.Activity;

/**
 * What the player shows after the video, when the listener returns one from onShowEndCard.
 */
public interface EndCard {
    void show(Activity activity);

    void hide(Activity activity);
}
