package com.google.ar.core;

/**
 * Stand-in for ARCore, which can't be had here: whether the device camera is tracking.
 */
public enum TrackingState {
    TRACKING,
    PAUSED,
    STOPPED
}
