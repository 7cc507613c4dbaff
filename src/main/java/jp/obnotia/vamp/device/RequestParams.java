package jp.obnotia.vamp.device;

import java.util.ArrayList;

/**
 * Details that travel with an error to the listener: a message and any further values, in the
 * order they were added. The setters return this, so calls chain.
 */
public class RequestParams {

    private String message;
    private final ArrayList<String> values = new ArrayList<>();

    public RequestParams setMessage(String message) {
        this.message = message;
        return this;
    }

    public RequestParams addValue(String value) {
        values.add(value);
        return this;
    }

    public String getMessage() {
        return message;
    }

    /**
     * For example, message "HTTP response code 500" and value "x" give
     * "HTTP response code 500 [x]".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(message != null ? message : "");
        for (String value : values) {
            sb.append(sb.length() > 0 ? " " : "").append('[').append(value).append(']');
        }
        return sb.toString();
    }
}
