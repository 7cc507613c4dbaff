/*
 * Pairs a result code with a message. The code can be given directly or as an integer, which is
 * the form ArEndCard receives from its broadcast receiver.
 */
package jp.obnotia.vamp.ar;

public class ArResult {

    public enum ArResultCode {
        NO_ERROR(0),
        CLOSE(1),
        OPEN_LINK(2),
        NETWORK_ERROR(3),
        INVALID_PARAMETER(4),
        CACHE_SERVICE_ERROR(5),
        PERMISSION_ERROR(6),
        UNKNOWN(10);

        private final int value;
        ArResultCode(int v) {
            value = v;
        }

        public int getInt() {
            return value;
        }
    }

    private ArResultCode code;
    private String message;

    /**
     * Looks the integer up among the enum values. An unmatched value such as 7 leaves the code
     * null rather than UNKNOWN, while 10 maps to UNKNOWN.
     */
    public ArResult(int code, String message) {
        ArResultCode result = null;
        for (ArResultCode value : ArResultCode.values()) {
            if (value.getInt() == code) {
                result = value;
                break;
            }
        }
        this.code = result;
        this.message = message;
    }

    public ArResult(ArResultCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ArResultCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

}
