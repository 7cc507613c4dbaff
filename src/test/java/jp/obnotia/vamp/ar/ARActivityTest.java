/*
 * Registers an ARBroadcastReceiver with identifier 5 and starts ARActivity three ways, collecting
 * the result code of each broadcast. First no ArObject, which gives INVALID_PARAMETER. Then an
 * object whose model URL the server can't provide, which gives NETWORK_ERROR. Then a denied camera
 * request after switching to "AR", which gives PERMISSION_ERROR and puts the mode back to "3D".
 * The results list is cleared after each step, so each assertion sees only that step's code.
 */
package jp.obnotia.vamp.ar;

import static android.Manifest.permission.CAMERA;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.obnotia.vamp.Looping;
import jp.obnotia.vamp.ar.ui.ModeToggle;
import jp.obnotia.vamp.request.VastAd;
import jp.obnotia.vamp.util.ARBroadcastReceiver;
import stubs.server.StubServer;

/**
 * ARActivity's failures go back over the broadcast as their codes: no ArObject, a model that
 * can't be loaded, and "AR" without the camera permission (which goes back to "3D").
 */
@RunWith(RobolectricTestRunner.class)
public class ARActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ArResult.ArResultCode> results = new ArrayList<>();
    private VastAd loaded;

    @Test
    public void failuresGoBackAsTheirCodes() throws Exception {
        // Identifier 5 has to equal the 5L extra that start puts on the intent, or the activity's
        // results would not reach this receiver.
        new ARBroadcastReceiver(5, (code, message) -> results.add(new ArResult(code, message).getCode()))
                .register(app);
        // A null object makes the activity finish during setup.
        assertTrue(start(null).isFinishing());
        assertEquals(List.of(ArResult.ArResultCode.INVALID_PARAMETER), results);
        results.clear();

        // Only the host directory exists, so missing.sfb is absent from what the server serves.
        new File(tmp.getRoot(), "cdn.example").mkdirs();
        StubServer server = StubServer.start(tmp.getRoot());
        try {
            VastAd.load("<VAST version=\"3.0\"><Ad><InLine><AdSystem>VAMP-AR</AdSystem>"
                    + "<Description>https://click.example/a</Description><Extensions><Extension>"
                    + "<_3DFile type=\"sfb\"><![CDATA[https://cdn.example/missing.sfb]]></_3DFile>"
                    + "</Extension></Extensions></InLine></Ad></VAST>", (ad, error) -> loaded = ad);
            // loaded is used right away, so the callback for an inline document must already have
            // run by this line.
            ARActivity activity = start(new ArObject(ArContent.create(app, loaded, false), null));
            // The model download fails off the main thread, so the test polls for the broadcast.
            assertTrue(Looping.until(() -> !results.isEmpty()));
            assertEquals(List.of(ArResult.ArResultCode.NETWORK_ERROR), results);
            results.clear();

            ModeToggle toggle = activity.displayMode;
            toggle.performClick();
            // Clicking the toggle toward "AR" must request CAMERA before any mode change.
            assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            // The denial is delivered by hand with request code 1, since Robolectric does not
            // answer the request itself.
            activity.onRequestPermissionsResult(1, new String[] {CAMERA},
                    new int[] {PackageManager.PERMISSION_DENIED});
            assertTrue(Looping.until(() -> !results.isEmpty()));
            assertEquals(List.of(ArResult.ArResultCode.PERMISSION_ERROR), results);
            assertEquals("3D", toggle.getMode());
        } finally {
            // The server is stopped in finally so a failed assertion does not leave it running.
            server.stop();
        }
    }

    /**
     * Builds the intent with the broadcast identifier and the ArObject extras, runs the activity
     * through setup, and idles the main looper so work posted during creation runs before the test
     * checks anything.
     */
    private ARActivity start(ArObject object) {
        Intent intent = new Intent(app, ARActivity.class)
                .putExtra("jp.obnotia.vamp.ar.ARBroadcastIdentifier", 5L)
                .putExtra("jp.obnotia.vamp.ar.ARObjectKey", object);
        ARActivity activity = Robolectric.buildActivity(ARActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }
}
