package jp.obnotia.vamp.player.ad;

/**
 * Labels for the button.
 *
 */
public class ButtonLabels {

    /**
     * These labels are fixed in Japanese and do not switch with the locale.
     */
    public static final String [] labels = {
            "リロード",
            "リンクをコピー",
            "他のアプリで開く"
    };
}
