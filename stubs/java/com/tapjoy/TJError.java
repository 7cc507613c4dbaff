/*
 * Stand-in for the Tapjoy SDK (com.tapjoy), which can't be had here. Only what TapjoyMediation reaches by
 * reflection, written from its calls.
 */
package com.tapjoy;

public class TJError {
    public final int code;
    public final String message;

    public TJError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
