/*
 * Runnable posted to the controller's handler that reports a failed media load to the listener as
 * FILE_NOT_FOUND.
 */
package jp.obnotia.vamp.player.ad;

import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerResultHelper;
import jp.obnotia.vamp.player.model.VideoAd;

class MediaFailNotifier implements Runnable {
    final VideoAdController controller;
    final VideoAd adData;

    MediaFailNotifier(VideoAdController controller, VideoAd adData) {
        this.controller = controller;
        this.adData = adData;
    }

    public void run() {
        // The listener is read when this runs, so one cleared by dispose beforehand gets no call.
        if (controller.listener != null) {
            controller.listener.onFail(VAMPPlayerResultHelper.newResult(adData), VAMPPlayerError.FILE_NOT_FOUND);
        }
    }
}
