package jp.obnotia.vamp.player;

/**
 * An error report: where it was raised (class and line of the Throwable's first stack frame),
 * its message and its code. The last one set is kept for the result map.
 */
public class VAMPPlayerReport {

    private static VAMPPlayerReport lastError;

    private String className;
    private int line;
    private String message;
    private VAMPPlayerError errorCode;

    /**
     * Pass a new Throwable() made at the place of the error, so its first frame names that place.
     */
    public VAMPPlayerReport(Throwable throwable, VAMPPlayerError errorCode, String message) {
        StackTraceElement[] stack = throwable != null ? throwable.getStackTrace() : null;
        if (stack != null && stack.length > 0) {
            this.className = stack[0].getClassName();
            this.line = stack[0].getLineNumber();
        }
        this.errorCode = errorCode;
        this.message = message;
    }

    public static synchronized void setLastError(VAMPPlayerReport report) {
        lastError = report;
    }

    public static synchronized VAMPPlayerReport getLastError() {
        return lastError;
    }

    public String getClassName() {
        return className;
    }

    public int getLine() {
        return line;
    }

    public String getMessage() {
        return message;
    }

    public VAMPPlayerError getErrorCode() {
        return errorCode;
    }
}
