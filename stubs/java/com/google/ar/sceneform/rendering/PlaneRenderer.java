package com.google.ar.sceneform.rendering;

/**
 * Stand-in for Sceneform, which can't be had here: draws the detected planes while enabled.
 */
public class PlaneRenderer {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
