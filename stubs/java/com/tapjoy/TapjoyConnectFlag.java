/*
 * Stand-in for the Tapjoy SDK (com.tapjoy), which can't be had here. Only what TapjoyMediation reaches by
 * reflection, written from its calls.
 */
package com.tapjoy;

public class TapjoyConnectFlag {
    public static final String ENABLE_LOGGING = "TJC_OPTION_ENABLE_LOGGING";
}
