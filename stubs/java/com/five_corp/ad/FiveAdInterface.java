/*
 * Stand-in for the FIVE ad SDK (com.five_corp.ad), which can't be had here. Only what FIVEMediation reaches by
 * reflection, written from its calls.
 */
package com.five_corp.ad;

/** An ad of the SDK, as its listener's callbacks hand it over. */
public interface FiveAdInterface {
    String getSlotId();

    Object getCreativeType();

    boolean isSoundEnabled();

    String getFiveAdTag();

    FiveAdState getState();
}
