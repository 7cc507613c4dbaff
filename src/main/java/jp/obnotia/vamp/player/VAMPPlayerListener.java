package jp.obnotia.vamp.player;

import java.util.Map;

/**
 * Events of a VAMPPlayer. Each receives the ad's result map.
 */
public interface VAMPPlayerListener {
    void onReceive(Map<String, String> params);

    void onPlay(Map<String, String> params);

    void onComplete(Map<String, String> params);

    void onClose(Map<String, String> params, boolean hasError, boolean rewarded);

    void onFail(Map<String, String> params, VAMPPlayerError error);

    /**
     * The returned EndCard is shown after the video; null shows none.
     */
    EndCard onShowEndCard(Map<String, String> params);

    void onSendBeacon(String url, Map<String, String> params);
}
