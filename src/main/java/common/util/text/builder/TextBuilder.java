/*
 * Wraps a StringBuilder seeded with the starting text; builder and newBuilder make the same thing.
 * append returns the same instance so calls chain, and toString gives the text built so far.
 * params separately makes request details holding only a message.
 */
package common.util.text.builder;

import jp.obnotia.vamp.device.RequestParams;

/**
 * Builds log and error texts by chained appends.
 */
public class TextBuilder {

    private final StringBuilder sb;

    private TextBuilder(String text) {
        sb = new StringBuilder(text);
    }

    public static TextBuilder builder(String text) {
        return new TextBuilder(text);
    }

    public static TextBuilder newBuilder(String text) {
        return new TextBuilder(text);
    }

    /**
     * Error details holding the given message.
     */
    public static RequestParams params(String message) {
        return new RequestParams().setMessage(message);
    }

    public TextBuilder append(Object value) {
        sb.append(value);
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
