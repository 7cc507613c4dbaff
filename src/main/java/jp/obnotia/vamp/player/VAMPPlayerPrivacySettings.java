package jp.obnotia.vamp.player;

import jp.obnotia.vamp.VAMPPrivacySettings;

/**
 * The player's view of the app's privacy settings.
 */
public class VAMPPlayerPrivacySettings {

    public static boolean isChildDirected() {
        return VAMPPrivacySettings.getChildDirected() == VAMPPrivacySettings.ChildDirected.TRUE;
    }
}
