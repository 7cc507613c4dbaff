package jp.obnotia.vamp.player.ad;

import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerReport;
import jp.obnotia.vamp.player.VAMPPlayerResultHelper;
import jp.obnotia.vamp.player.model.VideoAd;

/**
 * The object for the failure handling.
 */
class FailureNotifier implements Runnable {
    final VideoAdController player;
    final String message;
    final VideoAd media;

    /**
     * Constructor for the failure handling.
     * @param player {@link VideoAdController}
     * @param message message
     * @param media {@link VideoAd}
     */
    FailureNotifier(VideoAdController player, String message, VideoAd media) {
        this.player = player;
        this.message = message;
        this.media = media;
    }

    /**
     * run for the failure handling.
     */
    public void run() {
        // With no listener nothing is recorded. Otherwise the report is stored before onFail is
        // called, and the code is always UNSPECIFIED whatever the message says.
        if (player.listener != null) {
            VAMPPlayerReport.setLastError(new VAMPPlayerReport(new Throwable(),
                    VAMPPlayerError.UNSPECIFIED, message));
            player.listener.onFail(VAMPPlayerResultHelper.newResult(media),
                    VAMPPlayerError.UNSPECIFIED);
        }
    }
}
