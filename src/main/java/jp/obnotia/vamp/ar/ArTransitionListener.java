/*
 * When a transition animation ends, removes the animated view from ARActivity's container and
 * captures a screenshot of the active scene surface into the given directory. ScreenshotSaver
 * reports back through ScreenshotCallback, which posts its work to the main looper. A saved file
 * that exists is passed to the activity's saveScreenshot; a missing file or a failed save only
 * logs and shows a toast.
 */
package jp.obnotia.vamp.ar;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;

import java.io.File;

import jp.obnotia.vamp.device.DebugLog;

class ArTransitionListener implements Animation.AnimationListener {

    final ARActivity activity;
    final View view;
    final String directory;

    ArTransitionListener(ARActivity activity, View view, String directory) {
        this.activity = activity;
        this.view = view;
        this.directory = directory;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (activity.container != null) {
            activity.container.removeView(view);
        }

        // A new saver is created on every animation end and stored on the activity, replacing any
        // earlier one.
        activity.screenshotSaver = new ScreenshotSaver(directory);
        activity.screenshotSaver.setListener(new ScreenshotCallback(this));

        SurfaceView surfaceView;
        // The 3D display mode captures the AR view's scene; any other mode captures the camera
        // view's scene.
        if (activity.displayMode.getMode().equals("3D")) {
            surfaceView = activity.arView.getSceneView();
        } else {
            surfaceView = activity.cameraView.getSceneView();
        }

        activity.screenshotSaver.saveScreenshot(surfaceView);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    class ScreenshotCallback implements ScreenshotSaver.SaveListener {
        final ArTransitionListener transition;

        ScreenshotCallback(ArTransitionListener transition) {
            this.transition = transition;
        }

        @Override
        public void onSaved(File file) {
            // Posting to the main looper keeps the file check, the activity call and any toast on
            // the UI thread, whichever thread the saver reports from.
            new Handler(Looper.getMainLooper()).post(new ScreenshotSaveTask(this, file));
        }

        @Override
        public void onSaveFailed(final ArResult result) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    DebugLog.w(result.getMessage());
                    Toast.makeText(transition.activity.getApplicationContext(), "Failed to save screenshot", Toast.LENGTH_LONG).show();
                }
            });
        }

        class ScreenshotSaveTask implements Runnable {
            final ScreenshotCallback callback;
            final File file;

            ScreenshotSaveTask(ScreenshotCallback callback, File file) {
                this.callback = callback;
                this.file = file;
            }

            @Override
            public void run() {
                // The file is checked again on the main thread before the activity receives it.
                if (file.exists()) {
                    callback.transition.activity.saveScreenshot(file, new ScreenshotSaveListener(this));
                } else {
                    DebugLog.w("File not exists.");
                    Toast.makeText(callback.transition.activity.getApplicationContext(), "Failed to save screenshot", Toast.LENGTH_LONG).show();
                }
            }

            class ScreenshotSaveListener implements ARActivity.SaveCallback {
                final ScreenshotSaveTask task;

                ScreenshotSaveListener(ScreenshotSaveTask task) {
                    this.task = task;
                }

            }
        }
    }
}
