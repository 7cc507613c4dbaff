/*
 * Six constants naming overlay elements, such as header, footer, countdown and close button.
 */
package jp.obnotia.vamp.ad;

public enum OverlayElement {

    headerView,

    footerView,

    countDownView,

    iMarkButton,

    soundButtonArea,

    closeButton
}
