package com.google.ar.core;

/**
 * Stand-in for ARCore, which can't be had here: one camera frame, made by Session.update.
 */
public class Frame {

    private final Camera camera;

    Frame(Camera camera) {
        this.camera = camera;
    }

    public Camera getCamera() {
        return camera;
    }
}
