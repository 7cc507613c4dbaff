/*
 * Receives the result of an endcard download for one ad: success makes the controller load the
 * cached endcard for that ad, while failure is only logged and the error is discarded.
 */
package jp.obnotia.vamp.player.ad;

import jp.obnotia.vamp.device.DebugLog;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.model.DownloadRequest;
import jp.obnotia.vamp.player.model.VideoAd;

/**
 * The listener for the callback to notify the result of endcard image download.
 */
class EndcardDownloadListener implements DownloadRequest.DownloadCallback {

    final VideoAdController player;
    final VideoAd media;

    @Override
    public void onComplete() {
        DebugLog.debug("download of endcard finished...");
        // Called directly here, not posted through the controller's handler.
        player.loadCachedEndCard(media);
    }

    @Override
    public void onError(final VAMPPlayerError error) {
        DebugLog.debug("download of endcard failed...");
    }

    EndcardDownloadListener(VideoAdController player, VideoAd media) {
        this.player = player;
        this.media = media;
    }

}
