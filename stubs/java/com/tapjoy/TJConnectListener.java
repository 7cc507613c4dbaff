/*
 * Stand-in for the Tapjoy SDK (com.tapjoy), which can't be had here. Only what TapjoyMediation reaches by
 * reflection, written from its calls.
 */
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
