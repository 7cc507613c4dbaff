package jp.obnotia.vamp.player.model;

import java.io.Serializable;
import java.net.URL;
import java.util.Locale;

/**
 * A plain holder. bitrate, width and height stay 0 until they are set.
 */
public class MediaFile implements Serializable {

    private String type;
    private int bitrate = 0;
    private int width = 0;
    private int height = 0;
    private URL url;

    /**
     * bitrate of MediaFile
     *
     * @return bitrate of MediaFile
     */
    public int getBitrate() {
        return bitrate;
    }

    /**
     * set bitrate of MediaFile
     *
     * @param bitrate bitrate of MediaFile
     */
    public void setBitrate(int bitrate) {
        // Stored as given, with no range check.
        this.bitrate = bitrate;
    }

    /**
     * set type of MediaFile
     *
     * @param type type of MediaFile
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * set media URL
     *
     * @param url media URL
     */
    public void setUrl(URL url) {
        this.url = url;
    }

    /**
     * height of MediaFile
     *
     * @return height of MediaFile
     */
    public int getHeight() {
        return height;
    }

    /**
     * set height of MediaFile
     *
     * @param height height of MediaFile
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * type of MediaFile
     *
     * @return type of MediaFile
     */
    public String getType() {
        return type;
    }

    /**
     * set width of MediaFile
     *
     * @param width width of MediaFile
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * media URL
     *
     * @return media URL
     */
    public URL getUrl() {
        return url;
    }

    /**
     * width of MediaFile
     *
     * @return width of MediaFile
     */
    public int getWidth() {
        return width;
    }

    /**
     * convert this class to string value
     *
     * @return string value consist of type, bitrate, width, height, url(toString())
     */
    @Override
    public String toString() {
        // setUrl must be called first, or url.toString() throws NullPointerException. Digits
        // follow the default locale. Example: "type=video/mp4 bitrate=500 width=640 height=360
        // url=…".
        return String.format(Locale.getDefault(), "type=%s bitrate=%d width=%d height=%d url=%s",
                type, bitrate, width, height, url.toString());
    }
}
