/*
 * Stand-in for the FIVE ad SDK (com.five_corp.ad), which can't be had here. Only what FIVEMediation reaches by
 * reflection, written from its calls.
 */
package com.five_corp.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * A rewarded video for a slot. Loads and shows answer through the listener, later, on the main looper: a load as
 * FiveAd.setUp set; a show plays to its end (start, view-through, close).
 */
public class FiveAdVideoReward implements FiveAdInterface {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String slotId;
    private FiveAdListener listener;
    private FiveAdState state = FiveAdState.NOT_LOADED;

    public FiveAdVideoReward(Activity activity, String slotId) {
        this.slotId = slotId;
    }

    public void setListener(FiveAdListener listener) {
        this.listener = listener;
    }

    public void loadAdAsync() {
        final String answer = FiveAd.loadAnswer;
        state = FiveAdState.LOADING;
        if (answer == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if ("LOADED".equals(answer)) {
                    state = FiveAdState.LOADED;
                    listener.onFiveAdLoad(FiveAdVideoReward.this);
                } else {
                    state = FiveAdState.ERROR;
                    listener.onFiveAdError(FiveAdVideoReward.this, answer);
                }
            }
        });
    }

    public void show() {
        state = FiveAdState.SHOWING;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFiveAdStart(FiveAdVideoReward.this);
                listener.onFiveAdViewThrough(FiveAdVideoReward.this);
                state = FiveAdState.CLOSED;
                listener.onFiveAdClose(FiveAdVideoReward.this);
            }
        });
    }

    @Override
    public String getSlotId() {
        return slotId;
    }

    @Override
    public Object getCreativeType() {
        return "MOVIE";
    }

    @Override
    public boolean isSoundEnabled() {
        return true;
    }

    @Override
    public String getFiveAdTag() {
        return null;
    }

    @Override
    public FiveAdState getState() {
        return state;
    }
}
