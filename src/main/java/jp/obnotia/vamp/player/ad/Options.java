package jp.obnotia.vamp.player.ad;

import java.io.Serializable;
import java.net.URL;

/**
 * Setup options. The setters here have no effect.
 */
public class Options implements Serializable {
    /**
     * There are no fields, so a serialized Options carries no settings.
     */
    public void setEnabled(boolean enabled) {
    }

    public void setTimeout(int timeout) {
    }

    public void setUrl(URL url) {
    }

    public void setOffset(int offset) {
    }
}
