/*
 * Stand-in for ARCore, which can't be had here.
 */
package com.google.ar.core;

/**
 * The device camera as one frame saw it.
 */
public class Camera {

    private final TrackingState trackingState;

    Camera(TrackingState trackingState) {
        this.trackingState = trackingState;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }
}
