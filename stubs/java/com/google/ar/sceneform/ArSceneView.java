/*
 * Stand-in for Sceneform, which can't be had here.
 */
package com.google.ar.sceneform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.sceneform.rendering.PlaneRenderer;

/**
 * The surface that shows a scene, over the camera image when it has an ARCore session. While
 * resumed it runs one update per frame (every 16 ms on the main thread): it takes the session's
 * frame, if it has a session, then tells the scene's update listeners.
 */
public class ArSceneView extends SurfaceView implements Runnable {

    private static final long FRAME_MILLIS = 16;

    private final Scene scene = new Scene();
    private final PlaneRenderer planeRenderer = new PlaneRenderer();
    private Session session;
    private Frame arFrame;
    private boolean resumed;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ArSceneView(Context context) {
        super(context);
    }

    public Scene getScene() {
        return scene;
    }

    public PlaneRenderer getPlaneRenderer() {
        return planeRenderer;
    }

    public void setupSession(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    /** The session's frame of the last update; null without a session. */
    public Frame getArFrame() {
        return arFrame;
    }

    public void resume() {
        if (session != null) {
            session.resume();
        }
        if (!resumed) {
            resumed = true;
            handler.postDelayed(this, FRAME_MILLIS);
        }
    }

    public void pause() {
        resumed = false;
        handler.removeCallbacks(this);
        if (session != null) {
            session.pause();
        }
    }

    public void destroy() {
        pause();
        session = null;
        arFrame = null;
    }

    @Override
    public void run() {
        if (!resumed) {
            return;
        }
        arFrame = (session != null) ? session.update() : null;
        scene.dispatchUpdate(SystemClock.elapsedRealtimeNanos());
        handler.postDelayed(this, FRAME_MILLIS);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scene.dispatchTouchEvent(event);
        return true;
    }
}
