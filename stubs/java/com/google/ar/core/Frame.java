/*
 * Stand-in for ARCore, which can't be had here.
 */
package com.google.ar.core;

/**
 * One camera frame, made by Session.update.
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
