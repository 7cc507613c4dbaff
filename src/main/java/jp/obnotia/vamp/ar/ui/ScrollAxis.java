/*
 * Drag direction ArView fixes for one gesture; NONE means not yet chosen.
 */
package jp.obnotia.vamp.ar.ui;

public enum ScrollAxis {

    NONE, HORIZONTAL, VERTICAL

}
