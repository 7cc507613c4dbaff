/*
 * Error value passed through VastAd listeners: a broad type, a numeric code identifying the
 * failing call site, and a message that may be null.
 */
package jp.obnotia.vamp.request;

public class VastError {

    public enum ErrorType {
        NETWORK_ERROR,
        XML_PARSE_ERROR
    }

    private ErrorType type;
    private int code;
    private String message;

    public VastError(ErrorType type, String message, int code) {
        this.type = type;
        this.message = message;
        this.code = code;
    }

    public ErrorType getType() {
        return this.type;
    }

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }
}
