package jp.obnotia.vamp.player.view;

/**
 * The opt-out listener that InfoMarkView expects: its taps after the first go to the outer
 * PlayerView's listener as onCtlClickOptOutLink.
 */
class OptOutAdapter
        implements InfoMarkView.OptOutListener {

    final PlayerView outer;

    OptOutAdapter(final PlayerView outer) {

        this.outer = outer;
    }

}
