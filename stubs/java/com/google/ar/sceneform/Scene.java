/*
 * Stand-in for Sceneform, which can't be had here.
 */
package com.google.ar.sceneform;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The scene graph of one view, with its camera and the listeners that see each touch before the
 * nodes do and each frame.
 */
public class Scene extends NodeParent {

    public interface OnPeekTouchListener {
        void onPeekTouch(Node touchedNode, MotionEvent motionEvent);
    }

    public interface OnUpdateListener {
        void onUpdate(long frameTimeNanos);
    }

    private final Camera camera = new Camera();
    private final List<OnPeekTouchListener> peekTouchListeners = new ArrayList<>();
    private final List<OnUpdateListener> updateListeners = new ArrayList<>();

    Scene() {
    }

    public Camera getCamera() {
        return camera;
    }

    public void addOnPeekTouchListener(OnPeekTouchListener listener) {
        peekTouchListeners.add(listener);
    }

    public void addOnUpdateListener(OnUpdateListener listener) {
        updateListeners.add(listener);
    }

    void dispatchTouchEvent(MotionEvent motionEvent) {
        for (OnPeekTouchListener listener : new ArrayList<>(peekTouchListeners)) {
            listener.onPeekTouch(null, motionEvent);
        }
    }

    void dispatchUpdate(long frameTimeNanos) {
        for (OnUpdateListener listener : new ArrayList<>(updateListeners)) {
            listener.onUpdate(frameTimeNanos);
        }
    }
}
