/*
 * Stand-in for the FIVE ad SDK (com.five_corp.ad), which can't be had here. Only what FIVEMediation reaches by
 * reflection, written from its calls.
 */
package com.five_corp.ad;

import android.content.Context;

/**
 * The SDK as a whole: initialized once per process with a config. A test sets how loads are answered with
 * {@link #setUp(String)}.
 */
public class FiveAd {

    private static FiveAdConfig config;
    static String loadAnswer = "LOADED";

    public static boolean isInitialized() {
        return config != null;
    }

    public static void initialize(Context context, FiveAdConfig config) {
        FiveAd.config = config;
    }

    /** The config the SDK was initialized with, or null. */
    public static FiveAdConfig getConfig() {
        return config;
    }

    /**
     * Starts the SDK afresh, not initialized, and sets how loads are answered: "LOADED", an error code such as
     * "NO_FILL", or null for no answer at all.
     */
    public static void setUp(String loadAnswer) {
        FiveAd.config = null;
        FiveAd.loadAnswer = loadAnswer;
    }
}
