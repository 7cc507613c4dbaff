/*
 * Defers an ad request: when run, it passes the stored map and key to requestAd on the result
 * handler's controller.
 */
package jp.obnotia.vamp.player.ad;

import java.util.Map;

class CallbackRunnable implements Runnable {

    final VideoAdController.ResultHandler outer;
    final Map map;
    final String key;

    CallbackRunnable(VideoAdController.ResultHandler outer, Map map, String key) {
        this.outer = outer;
        this.map = map;
        this.key = key;
    }

    @Override
    public void run() {
        outer.controller.requestAd(map, key);
    }
}
