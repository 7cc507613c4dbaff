package jp.obnotia.vamp.player.view;

/**
 * The menu listener that ToolbarView expects: a menu item goes to selectMenu with its index, and
 * the close icon to the outer controls as the action "close_button".
 */
abstract class ToolbarCallbacks
        implements ToolbarView.MenuListener {

    final PlayerControls outer;

    ToolbarCallbacks(final PlayerControls outer) {

        this.outer = outer;
    }

    abstract void selectMenu(int selectedId);

}
