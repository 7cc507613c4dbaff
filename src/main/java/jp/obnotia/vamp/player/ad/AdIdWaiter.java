/*
 * Polls AdIdHelper.isFinished with 10 ms sleeps and then calls the listener whether or not the
 * fetch has finished.
 */
package jp.obnotia.vamp.player.ad;

final class AdIdWaiter implements Runnable {

    final AdIdHelper.AdIdFinishListener listener;

    AdIdWaiter(AdIdHelper.AdIdFinishListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        int count = 0;
        try {
            // count++ < 10 passes for counts 0 through 9, so there are at most ten sleeps, about
            // 100 ms in total.
            while (count++ < 10 && AdIdHelper.isFinished() == false) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    AdIdHelper.logError(e);
                    // 割り込まれたら待機を打ち切る
                    break;
                }
            }
        } finally {
            listener.finishProcess();
        }

    }
}
