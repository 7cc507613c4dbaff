/*
 * Stand-in for the Tapjoy SDK (com.tapjoy), which can't be had here. Only what TapjoyMediation reaches by
 * reflection, written from its calls.
 */
package com.tapjoy;

public interface TJPlacementVideoListener {
    void onVideoStart(TJPlacement placement);

    void onVideoError(TJPlacement placement, String message);

    void onVideoComplete(TJPlacement placement);
}
