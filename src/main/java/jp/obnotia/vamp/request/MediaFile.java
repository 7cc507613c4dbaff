/*
 * Serializable value holder for one media file entry: setters fill type, bitrate, size and URL,
 * and toString renders them on one line for logging.
 */
package jp.obnotia.vamp.request;

import java.io.Serializable;
import java.net.URL;
import java.util.Locale;

public class MediaFile implements Serializable {

    private int bitrate;

    private String type;
    private URL url;
    private int width;
    private int height;

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public String toString() {
        // Formats with the default locale, so the %d numbers follow that locale's digit style.
        return String.format(Locale.getDefault(), "type=%s bitrate=%d width=%d height=%d url=%s",
                this.type, this.bitrate, this.width,
                this.height, this.url.toString()
        );
    }
}
