/*
 * Stand-in for Sceneform, which can't be had here.
 */
package com.google.ar.sceneform.rendering;

/**
 * Draws the detected planes while enabled.
 */
public class PlaneRenderer {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
