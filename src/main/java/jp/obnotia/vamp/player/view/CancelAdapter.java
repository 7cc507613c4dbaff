package jp.obnotia.vamp.player.view;

/**
 * The cancel listener that CountDownView expects: a tap on its close button goes to the outer
 * PlayerView's listener as onCtlClickCancel.
 */
class CancelAdapter
        implements CountDownView.CancelListener {

    final PlayerView outer;

    CancelAdapter(final PlayerView outer) {

        this.outer = outer;
    }

}
