/*
 * Stand-in for the Tapjoy SDK (com.tapjoy), which can't be had here. Only what TapjoyMediation reaches by
 * reflection, written from its calls.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

/**
 * The SDK as a whole: connects (fully or limited) and hands out placements. Connects and content requests answer
 * later on the main looper, as a test set with {@link #setUp(String)}.
 */
public class Tapjoy {

    static String answer = "FILLED";
    private static boolean connected;
    private static boolean limitedConnected;
    private static Hashtable<String, String> connectFlags;
    private static String userConsent;
    private static Boolean belowConsentAge;

    public static String getVersion() {
        return "stand-in";
    }

    public static void setActivity(Activity activity) {
    }

    public static void setUserConsent(String consent) {
        userConsent = consent;
    }

    public static void belowConsentAge(boolean below) {
        belowConsentAge = below;
    }

    public static void setDebugEnabled(boolean enabled) {
    }

    public static boolean isConnected() {
        return connected;
    }

    public static boolean isLimitedConnected() {
        return limitedConnected;
    }

    public static void connect(Context context, String sdkKey, Hashtable<String, String> flags,
                               final TJConnectListener listener) {
        connectFlags = flags;
        answerConnect(false, listener);
    }

    public static void limitedConnect(Context context, String sdkKey, TJConnectListener listener) {
        answerConnect(true, listener);
    }

    private static void answerConnect(final boolean limited, final TJConnectListener listener) {
        if (answer == null) {
            return;
        }
        final boolean connects = !answer.equals("FAILED");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connects) {
                    if (limited) {
                        limitedConnected = true;
                    } else {
                        connected = true;
                    }
                    listener.onConnectSuccess();
                } else {
                    listener.onConnectFailure();
                }
            }
        });
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    public static TJPlacement getLimitedPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    /** The flags of the last full connect. */
    public static Hashtable<String, String> getConnectFlags() {
        return connectFlags;
    }

    public static String getUserConsent() {
        return userConsent;
    }

    public static Boolean isBelowConsentAge() {
        return belowConsentAge;
    }

    /**
     * Starts the SDK afresh, not connected and with no privacy settings, and sets how it answers: "FILLED"
     * connects and fills every request, "NO_CONTENT" connects and answers every request without content, "FAILED"
     * fails connects and requests, null answers nothing.
     */
    public static void setUp(String answer) {
        Tapjoy.answer = answer;
        connected = false;
        limitedConnected = false;
        connectFlags = null;
        userConsent = null;
        belowConsentAge = null;
    }
}
