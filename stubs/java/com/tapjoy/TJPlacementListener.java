/*
 * Stand-in for the Tapjoy SDK (com.tapjoy), which can't be had here. Only what TapjoyMediation reaches by
 * reflection, written from its calls.
 */
package com.tapjoy;

public interface TJPlacementListener {
    void onRequestSuccess(TJPlacement placement);

    void onRequestFailure(TJPlacement placement, TJError error);

    void onContentReady(TJPlacement placement);

    void onContentShow(TJPlacement placement);

    void onContentDismiss(TJPlacement placement);
}
