/*
 * Runs one AR end card from the intent's ArObject and broadcast id. onCreate builds a FrameLayout
 * whose first child is the full-size 3D view, then puts the corner controls and the action button
 * on top; if the object is missing or fails to load, it reports the error and finishes before any
 * control exists. Toggling to "AR" passes through the camera permission, possibly by way of
 * onRequestPermissionsResult, to startAr, which makes the camera view and its session once and
 * keeps them. Failures on the AR path are logged and reported through sendResult instead of
 * thrown.
 */
package jp.obnotia.vamp.ar;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import jp.obnotia.vamp.ar.ui.ActionButton;
import jp.obnotia.vamp.ar.ui.ArView;
import jp.obnotia.vamp.ar.ui.ModeToggle;
import jp.obnotia.vamp.device.DebugLog;
import jp.obnotia.vamp.util.ARBroadcastReceiver;

/**
 * Full-screen AR end card started by ArEndCard. It shows the ArObject's model in an ArView, in
 * "3D" or over the camera in "AR", with a mode toggle, an action button that opens the link, a
 * shutter and a close button. Every result goes back by ARBroadcastReceiver with the broadcast id
 * of the start intent; CLOSE is sent when the activity finishes.
 * Sceneform and ARCore are reached only through ArView and reflection.
 */
public class ARActivity extends Activity implements ArObject.LoadCallback {

    /**
     * Handed to saveScreenshot by the screenshot transition.
     */
    interface SaveCallback {
    }

    /**
     * Both extra keys must match what the starting intent puts.
     */
    private static final String EXTRA_BROADCAST_ID = "jp.obnotia.vamp.ar.ARBroadcastIdentifier";
    private static final String EXTRA_OBJECT = "jp.obnotia.vamp.ar.ARObjectKey";
    /**
     * Request code that onRequestPermissionsResult matches; answers to other codes are ignored.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 1;

    FrameLayout container;
    ScreenshotSaver screenshotSaver;
    ModeToggle displayMode;
    /**
     * The "3D" view, without a session.
     */
    ArView arView;
    /**
     * The "AR" view, over the camera; made on the first switch to "AR".
     */
    ArView cameraView;

    private ArObject arObject;
    /**
     * -1 when the start intent lacks the extra, and sendResult then still broadcasts with -1.
     */
    private long broadcastId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        broadcastId = intent.getLongExtra(EXTRA_BROADCAST_ID, -1);
        // Null when the extra is missing, and the next check handles that case.
        arObject = (ArObject) intent.getSerializableExtra(EXTRA_OBJECT);

        // Returning here leaves displayMode and arView null, which onResume and onDestroy check
        // for. Because finish() makes isFinishing true, onDestroy still sends CLOSE after this
        // error.
        if (arObject == null) {
            DebugLog.error("ARObject is null.");
            sendResult(ArResult.ArResultCode.INVALID_PARAMETER, "ARObject is null.");
            finish();
            return;
        }

        float density = getResources().getDisplayMetrics().density;
        // 10 dp in pixels, truncated: a density of 2.0 gives 20 and 1.33 gives 13.
        int margin = (int) (10 * density);

        container = new FrameLayout(this);
        container.setBackgroundColor(Color.WHITE);
        setContentView(container);

        arView = new ArView(this, arObject);
        container.addView(arView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // On failure showObject has already reported NETWORK_ERROR and called finish, so no
        // controls are built.
        if (!showObject(arView)) {
            return;
        }

        displayMode = new ModeToggle(this, density);
        displayMode.setOnToggleListener(new ModeToggle.ToggleListener() {
            @Override
            public void onToggle(View v, String kind) {
                switchMode(kind);
            }
        });
        // Children added later draw over earlier ones, so the controls sit above arView.
        addToCorner(displayMode, Gravity.TOP | Gravity.START, margin);

        ImageButton closeButton = new ImageButton(this);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        addToCorner(closeButton, Gravity.TOP | Gravity.END, margin);

        ImageButton shutterButton = new ImageButton(this);
        shutterButton.setImageResource(android.R.drawable.ic_menu_camera);
        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeScreenshot();
            }
        });
        addToCorner(shutterButton, Gravity.BOTTOM | Gravity.END, margin);

        ActionButton actionButton = new ActionButton(this, arObject.getButtonText());
        actionButton.setOnActionListener(new ActionButton.ClickListener() {
            @Override
            public void onClick(View v) {
                openLink();
            }
        });
        // ActionButton sets its own size and margins; only its place is added here.
        ((FrameLayout.LayoutParams) actionButton.getLayoutParams()).gravity =
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // The cast needs ActionButton to hold FrameLayout.LayoutParams already, and addView
        // without params keeps them.
        container.addView(actionButton);
    }

    private void addToCorner(View view, int gravity, int margin) {
        // Wraps the view's size and pins it to the given corner with the same margin on all four
        // sides.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        params.setMargins(margin, margin, margin, margin);
        container.addView(view, params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The camera view is resumed only in "AR" and only once it exists; displayMode is null
            // after an early return from onCreate.
            if (displayMode != null && !displayMode.getMode().equals("3D") && cameraView != null) {
                cameraView.resume();
            }
        } catch (Exception e) {
            // Camera errors are logged so that a resume failure does not end the activity.
            DebugLog.error(e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        try {
            // Paused whatever the mode, before super.onPause.
            if (cameraView != null) {
                cameraView.pause();
            }
        } catch (Exception e) {
            DebugLog.error(e.getMessage());
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            if (arView != null) {
                arView.destroy();
            }
            if (cameraView != null) {
                cameraView.destroy();
            }
        } catch (Exception e) {
            // Errors from either destroy are only logged, so the CLOSE below is still sent.
            DebugLog.error(e.getMessage());
        }
        // A destroy for a configuration change is not a close.
        if (isFinishing()) {
            // A receiver may see an error code such as INVALID_PARAMETER first and then this
            // CLOSE.
            sendResult(ArResult.ArResultCode.CLOSE, "");
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_PERMISSION_REQUEST) {
            return;
        }
        // An empty result, as from a cancelled request, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startAr();
        } else {
            denyAr();
        }
    }

    /**
     * Copies the screenshot file into the device's pictures.
     */
    void saveScreenshot(File file, SaveCallback callback) {
        // The name comes from the file and the type is PNG; no folder is given, so MediaStore
        // picks its default.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

        ContentResolver resolver = getContentResolver();
        try {
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // A null row goes to the catch below, so the user gets the failure toast.
            if (uri == null) {
                throw new IllegalStateException("MediaStore insert failed.");
            }
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KB chunks until read returns -1 at end of file; try-with-resources
                // closes both streams.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            // Toasts use the application context, not the activity.
            Toast.makeText(getApplicationContext(), "Saved screenshot", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            DebugLog.error("Failed to save screenshot.", e);
            Toast.makeText(getApplicationContext(), "Failed to save screenshot", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hears the end of a model load in either view; a failure goes back as its code.
     */
    @Override
    public void onLoadResult(ArResult result, Object renderable) {
        // A successful load sends nothing, and the renderable is not used here.
        if (result.getCode() != ArResult.ArResultCode.NO_ERROR) {
            sendResult(result.getCode(), result.getMessage());
        }
    }

    private boolean showObject(ArView view) {
        try {
            view.loadObject(arObject);
            return true;
        } catch (Exception e) {
            DebugLog.error("ARObject load failed.", e);
            // Every load exception is reported as NETWORK_ERROR, whatever its cause;
            // String.valueOf turns a null message into "null".
            sendResult(ArResult.ArResultCode.NETWORK_ERROR, String.valueOf(e.getMessage()));
            finish();
            return false;
        }
    }

    private void switchMode(String kind) {
        // Back to "3D": the camera view leaves the scene and pauses but is kept, with its session,
        // for the next switch.
        if (kind.equals("3D")) {
            try {
                if (cameraView != null) {
                    cameraView.removeFromScene();
                    cameraView.pause();
                }
            } catch (Exception e) {
                DebugLog.error(e.getMessage());
            }
            arView.setVisibility(View.VISIBLE);
            return;
        }

        // If the permission is granted, AR starts now. On API 23 and up, the request is made and
        // the flow continues in onRequestPermissionsResult. Below that, permissions are fixed at
        // install, so no grant means a denial.
        if (checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startAr();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        } else {
            denyAr();
        }
    }

    private void startAr() {
        try {
            if (cameraView == null) {
                cameraView = new ArView(this, arObject);
                // Behind the 3D view and the controls.
                container.addView(cameraView, 0, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // The session is made once per camera view, through reflection on ARCore's
            // Session(Context); a missing class lands in the catch as UNKNOWN.
            if (!cameraView.hasSession()) {
                Object session = Class.forName("com.google.ar.core.Session")
                        .getConstructor(Context.class).newInstance(this);
                cameraView.setupSession(session);
            }
        } catch (Exception e) {
            DebugLog.error("AR session failed.", e);
            sendResult(ArResult.ArResultCode.UNKNOWN, String.valueOf(e.getMessage()));
            // Performs a click on the mode toggle, whose listener calls switchMode with the
            // toggle's kind.
            displayMode.performClick();
            return;
        }

        // A load failure here finishes the activity, as in onCreate.
        if (!showObject(cameraView)) {
            return;
        }
        // The 3D view is hidden only once the object has loaded into the camera view.
        arView.setVisibility(View.GONE);
        try {
            cameraView.resume();
        } catch (Exception e) {
            DebugLog.error(e.getMessage());
        }
    }

    /**
     * Reports the missing camera permission and goes back to "3D".
     */
    private void denyAr() {
        DebugLog.w("CAMERA permission not granted.");
        sendResult(ArResult.ArResultCode.PERMISSION_ERROR, "CAMERA permission not granted.");
        displayMode.performClick();
    }

    private void openLink() {
        // Sent before the link is opened, so it goes out even when no app can open the URL.
        sendResult(ArResult.ArResultCode.OPEN_LINK, "");
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(arObject.getLinkUrl()));
            // NEW_TASK is added for the link's activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            DebugLog.error("Failed to open link.", e);
        }
    }

    /**
     * A white flash over the screen; when it has faded, ArTransitionListener captures the shown
     * view and hands the file to saveScreenshot.
     */
    private void takeScreenshot() {
        // PixelCopy of a SurfaceView needs API 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        // Added last, so it covers every other child while it fades.
        View flash = new View(this);
        flash.setBackgroundColor(Color.WHITE);
        container.addView(flash, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Fades from opaque to clear over 300 ms.
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(300);
        // The capture goes under the app's cache directory; saveScreenshot copies it out from
        // there.
        String directory = new File(getCacheDir(), "vamp_ar_screenshot").getAbsolutePath();
        animation.setAnimationListener(new ArTransitionListener(this, flash, directory));
        flash.startAnimation(animation);
    }

    private void sendResult(ArResult.ArResultCode code, String message) {
        // Sends the code's int form with the broadcast id from the start intent.
        ARBroadcastReceiver.send(this, broadcastId, code.getInt(), message);
    }
}
