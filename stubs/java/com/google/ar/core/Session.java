/*
 * Stand-in for ARCore, which can't be had here.
 */
package com.google.ar.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * A session on the device camera. It needs the camera permission; while resumed, every frame it
 * makes has the camera tracking, and while paused the camera is paused.
 */
public class Session {

    private boolean resumed;

    public Session(Context context) {
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Camera permission is not granted.");
        }
    }

    public void resume() {
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }

    public Frame update() {
        return new Frame(new Camera(resumed ? TrackingState.TRACKING : TrackingState.PAUSED));
    }
}
