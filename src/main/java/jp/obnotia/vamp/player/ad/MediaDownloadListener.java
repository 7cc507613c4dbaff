/*
 * Turns the result of a media file download for one ad into a listener callback on the controller.
 * On success the controller first checks that the downloaded video is compatible. Either outcome,
 * a receive or a cache-service failure, is posted to the controller's handler, so the listener
 * runs on the handler's thread.
 */
package jp.obnotia.vamp.player.ad;

import jp.obnotia.vamp.device.DebugLog;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerReport;
import jp.obnotia.vamp.player.VAMPPlayerResultHelper;
import jp.obnotia.vamp.player.model.DownloadRequest;
import jp.obnotia.vamp.player.model.VideoAd;

/**
 * The listener for the callback to notify the result of media file download.
 */
class MediaDownloadListener implements DownloadRequest.DownloadCallback {

    final VideoAdController player;
    final VideoAd media;

    @Override
    public void onComplete() {
        DebugLog.debug("download of media finished...");
        // A false result is reported with CACHE_SERVICE_ERROR, the same code as a failed download,
        // so the listener cannot tell the two apart by code; only the recorded last-error message
        // differs.
        if (player.checkVideoCompatible(media)) {
            player.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is read when the task runs, not when it is posted, so a
                    // listener cleared in between gets no callback.
                    if (player.listener != null) {
                        player.listener.onReceive(VAMPPlayerResultHelper
                                .newResult(media));
                    }
                }
            });
        } else {
            player.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (player.listener != null) {
                        VAMPPlayerReport.setLastError(new VAMPPlayerReport(
                                new Throwable(), VAMPPlayerError.CACHE_SERVICE_ERROR,
                                "updateBestMediaFileDiskUrl returned false"));
                        player.listener.onFail(VAMPPlayerResultHelper.newResult(media),
                                VAMPPlayerError.CACHE_SERVICE_ERROR);
                    }
                }
            });
        }
    }

    @Override
    public void onError(final VAMPPlayerError error) {
        DebugLog.debug("download of media failed...");
        player.handler.post(new Runnable() {
            @Override
            public void run() {
                if (player.listener != null) {
                    // The last error is recorded before onFail, so a listener that reads the
                    // report inside onFail sees this failure's message.
                    VAMPPlayerReport.setLastError(new VAMPPlayerReport(
                            new Throwable(), VAMPPlayerError.CACHE_SERVICE_ERROR,
                            "Failed to download media file." + error));
                    player.listener.onFail(VAMPPlayerResultHelper.newResult(media),
                            VAMPPlayerError.CACHE_SERVICE_ERROR);
                }
            }
        });
    }

    MediaDownloadListener(VideoAdController player, VideoAd media) {
        this.player = player;
        this.media = media;
    }

}
