/*
 * Checked exception ArObject throws when an ArContent lacks required data.
 */
package jp.obnotia.vamp.ar;

public class ArException extends Exception {

    public ArException(String detailMessage) {
        super(detailMessage);
    }
}
