/*
 * Callbacks for a player's ad lifecycle. Every event except onDownloadStart receives the tag
 * option map, and onShowEndCard must return an EndCard.
 */
package jp.obnotia.vamp.player.ad;

import java.util.Map;

import jp.obnotia.vamp.player.EndCard;
import jp.obnotia.vamp.player.VAMPPlayerError;

public interface PlayerEventListener {
    void onReceive(Map<String, String> tagOption);

    void onPlay(Map<String, String> tagOption);

    void onComplete(Map<String, String> tagOption);

    void onClose(Map<String, String> tagOption, boolean isSkip, boolean isClicked);

    void onFail(Map<String, String> tagOption, VAMPPlayerError error);

    EndCard onShowEndCard(Map<String, String> tagOption);

    void onSendBeacon(String url, Map<String, String> tagOption);

    void onDownloadStart(String url);
}
