/*
 * Stand-in for the OMID measurement SDK, which can't be had here.
 */
package com.iab.omid.library.supershipjp1.adsession;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A session measures one ad view for a list of verification scripts; this one only records what it
 * is told, so a test can check it.
 */
public final class AdSession {

    /**
     * Every session created, oldest first.
     */
    public static final List<AdSession> sessions = new ArrayList<>();

    public final List<VerificationScriptResource> resources;

    public View adView;

    public boolean started;

    public boolean finished;

    public boolean skippable;

    /**
     * Media duration in seconds, given with the start event.
     */
    public float duration;

    public final List<View> obstructions = new ArrayList<>();

    /**
     * Names of the events reported, in order.
     */
    public final List<String> events = new ArrayList<>();

    private AdSession(List<VerificationScriptResource> resources) {
        this.resources = resources;
    }

    public static AdSession createAdSession(List<VerificationScriptResource> resources) {
        AdSession session = new AdSession(resources);
        sessions.add(session);
        return session;
    }

    public void registerAdView(View view) {
        adView = view;
    }

    public void start() {
        started = true;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public void addFriendlyObstruction(View view) {
        if (!obstructions.contains(view)) {
            obstructions.add(view);
        }
    }

    public void removeFriendlyObstruction(View view) {
        obstructions.remove(view);
    }

    public void mediaStart(float duration) {
        this.duration = duration;
        event("start");
    }

    public void event(String name) {
        events.add(name);
    }

    public void finish() {
        finished = true;
    }
}
