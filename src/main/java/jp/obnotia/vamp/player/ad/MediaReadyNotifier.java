/*
 * Runnable posted to the controller's handler that tells the listener the ad's media is ready to
 * play.
 */
package jp.obnotia.vamp.player.ad;

import jp.obnotia.vamp.player.VAMPPlayerResultHelper;
import jp.obnotia.vamp.player.model.VideoAd;

class MediaReadyNotifier implements Runnable {
    final VideoAdController controller;
    final VideoAd adData;

    MediaReadyNotifier(VideoAdController controller, VideoAd adData) {
        this.controller = controller;
        this.adData = adData;
    }

    public void run() {
        // The listener is read at run time, so one cleared by dispose beforehand gets no call.
        if (controller.listener != null) {
            controller.listener.onReceive(VAMPPlayerResultHelper.newResult(adData));
        }
    }
}
