/*
 * Stand-in for the Tapjoy SDK (com.tapjoy), which can't be had here. Only what TapjoyMediation reaches by
 * reflection, written from its calls.
 */
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

/**
 * A placement's content. A request answers later on the main looper as Tapjoy.setUp set; a show plays the video
 * to its end (show, video start, video complete, dismiss).
 */
public class TJPlacement {

    private final String name;
    private final TJPlacementListener listener;
    private TJPlacementVideoListener videoListener;
    private boolean contentAvailable;
    private boolean contentReady;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void setMediationName(String mediationName) {
    }

    public void setAdapterVersion(String adapterVersion) {
    }

    public void setVideoListener(TJPlacementVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void requestContent() {
        final String answer = Tapjoy.answer;
        if (answer == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answer.equals("FAILED")) {
                    listener.onRequestFailure(TJPlacement.this, new TJError(-1, "no connection"));
                    return;
                }
                contentAvailable = answer.equals("FILLED");
                listener.onRequestSuccess(TJPlacement.this);
                if (!contentAvailable) {
                    return;
                }
                contentReady = true;
                listener.onContentReady(TJPlacement.this);
            }
        });
    }

    public void showContent() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onContentShow(TJPlacement.this);
                videoListener.onVideoStart(TJPlacement.this);
                videoListener.onVideoComplete(TJPlacement.this);
                contentAvailable = false;
                contentReady = false;
                listener.onContentDismiss(TJPlacement.this);
            }
        });
    }
}
