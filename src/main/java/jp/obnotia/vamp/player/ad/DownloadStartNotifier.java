package jp.obnotia.vamp.player.ad;

/**
 * The notification object for the download start.
 */
class DownloadStartNotifier implements Runnable {

    final VideoAdController player;
    final String url;

    /**
     * Constructor for the notification object for the download start.
     * @param player {@link VideoAdController}
     * @param url Url
     */
    DownloadStartNotifier(VideoAdController player, String url) {
        this.player = player;
        this.url = url;
    }

    /**
     * run for the notification of the download start to the listener of the player.
     */
    public void run() {
        // The listener is read when run, so one removed before this runs is not called.
        if (player.listener != null) {
            player.listener.onDownloadStart(url);
        }
    }

}
