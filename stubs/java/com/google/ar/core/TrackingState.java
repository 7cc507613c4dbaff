/*
 * Stand-in for ARCore, which can't be had here.
 */
package com.google.ar.core;

/**
 * Whether the device camera is tracking.
 */
public enum TrackingState {
    TRACKING,
    PAUSED
}
