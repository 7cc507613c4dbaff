/*
 * Runs VAMP end to end against a StubServer that serves a mediation answer for placement p1 with a
 * single VAMP entry, plus the mp4 and an sfb model. Each test writes its own vast.example/ad.xml,
 * then loadAndShow loads through VAMP, shows the ad and builds the VAMPPlayerActivity that was
 * started. The listener records callbacks as strings, and tracked() lists the tracker paths the
 * server saw, without their query strings. The AR test goes on into ARActivity: the 3D scene, "AR"
 * mode, the link button, the screenshot and closing. It checks the broadcast results and that the
 * tracker URLs carry expanded macros and the token header. tearDown clears VAMP's preferences and
 * stops the server.
 */
package jp.obnotia.vamp.mediation.adnw;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.INTERNET;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.rendering.ModelRenderable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import jp.obnotia.vamp.Looping;
import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPAd;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.ad.OverlayElement;
import jp.obnotia.vamp.ar.ARActivity;
import jp.obnotia.vamp.ar.ArResult;
import jp.obnotia.vamp.ar.ui.ActionButton;
import jp.obnotia.vamp.ar.ui.ArView;
import jp.obnotia.vamp.ar.ui.ModeToggle;
import jp.obnotia.vamp.device.RequestParams;
import jp.obnotia.vamp.player.VAMPPlayerActivity;
import jp.obnotia.vamp.player.view.EndCardView;
import jp.obnotia.vamp.util.ARBroadcastReceiver;
import stubs.server.StubServer;

/**
 * A mediation answer with a "VAMP" entry plays the entry's VAST through VAMPPlayer; a VAMP-AR
 * ad sends its beacons through the AR content's tracker and ends on ARActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class VAMPMediationTest {

    /**
     * The ad's Description, which the AR action button opens.
     */
    private static final String LINK = "https://click.example/product";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private Activity host;
    private VAMP vamp;
    private final List<String> events = new ArrayList<>();
    private ActivityController<VAMPPlayerActivity> player;

    @Before
    public void setUp() throws Exception {
        // A single entry with weight 1, so that entry is the one chosen; its adParams is the VAST
        // URL each test writes.
        write("ad.example/mediation/p1", "{\"mediation\":[{\"adnw\":\"VAMP\",\"seqId\":\"s1\",\"weight\":1,"
                + "\"adParams\":\"https://vast.example/ad.xml\"}]}");
        write("media.example/ad.mp4", "video");
        write("cdn.example/model.sfb", "model");
        server = StubServer.start(tmp.getRoot());
        host = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(host.getApplication()).grantPermissions(INTERNET, ACCESS_NETWORK_STATE);
        // Every media source reports 8000 ms, matching the 00:00:08 in the VAST, so the progress
        // offset at 5 s falls inside playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        // "p1" matches the mediation path written in setUp.
        vamp = new VAMP(host, "p1");
        vamp.setVAMPListener(new VAMP.VAMPListener() {
            public void onLoadSuccess(VAMPAd ad) { events.add("loaded " + ad.getAdnwName()); }
            public void onLoadFailure(VAMPAd ad, VAMPError e, RequestParams i) { events.add("loadFailure " + e); }
            public void onStartLoading(VAMPAd ad) { }
            public void onOpened(VAMPAd ad) { events.add("opened"); }
            public void onFailed(VAMPAd ad, VAMPError e, RequestParams i) { events.add("failed " + e); }
            public void onClosed(VAMPAd ad, boolean reward) { events.add("closed " + reward); }
            public void onCompleted(VAMPAd ad) { events.add("completed"); }
            public void onExpired(String placementId) { }
            public void onStateChanged(VAMP.VAMPState o, VAMP.VAMPState n) { }
        });
    }

    @After
    public void tearDown() {
        // Preferences are cleared so state saved by one test does not carry into the next.
        VAMP.clearPreferences(host);
        server.stop();
    }

    @Test
    public void vampEntryLoadsAndPlaysThroughThePlayer() throws Exception {
        write("vast.example/ad.xml", vast("VAMP", ""));
        EndCardView controls = loadAndShow();
        assertTrue(Looping.play(() -> events.contains("completed")));
        // Closing from the end card after completion gives a reward, so the close reports true.
        controls.getView(OverlayElement.closeButton).performClick();
        assertTrue(Looping.until(() -> events.contains("closed true")));
        // The exact list also shows that nothing else, such as a failure, was reported.
        assertEquals(List.of("loaded VAMP", "opened", "completed", "closed true"), events);
        // Tracker requests are sent asynchronously, so the test polls for them.
        assertTrue(Looping.until(() -> tracked().contains("/start")));
    }

    @Test
    public void arAdTracksWithMacrosAndEndsOnARActivity() throws Exception {
        write("vast.example/ad.xml", vast("VAMP-AR", "<Extensions><Extension type=\"ar\">"
                + "<_3DFile type=\"sfb\"><![CDATA[https://cdn.example/model.sfb]]></_3DFile>"
                + "<_3DFileScale>0.5</_3DFileScale></Extension></Extensions>"));
        loadAndShow();
        assertTrue(Looping.play(() -> events.contains("completed")));
        // The progress5 tracker fires at the 5 s offset of the 8 s video.
        assertTrue(Looping.until(() -> tracked().containsAll(List.of("/impression", "/start",
                "/firstQuartile", "/midpoint", "/thirdQuartile", "/complete", "/progress5"))));

        // The end card: ARActivity with the model in front of the camera, at the VAST's scale.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ARActivity.class.getName(), intent.getComponent().getClassName());
        List<Integer> results = new ArrayList<>();
        // The receiver uses the identifier the started intent carries, with 0 if it is missing, so
        // it hears this activity's results.
        new ARBroadcastReceiver(intent.getLongExtra("jp.obnotia.vamp.ar.ARBroadcastIdentifier", 0),
                (code, message) -> results.add(code)).register(host);
        ActivityController<ARActivity> ar = Robolectric.buildActivity(ARActivity.class, intent).setup();
        // The content view's first child is the root layout, whose first child is the 3D ArView.
        ViewGroup root = (ViewGroup) ((ViewGroup) ar.get().findViewById(android.R.id.content)).getChildAt(0);
        ArView arView = (ArView) root.getChildAt(0);
        // The model loads asynchronously, so the test polls until the scene has a node.
        assertTrue(Looping.until(() -> !scene(arView).isEmpty()));
        Node node = scene(arView).get(0);
        // The renderable's data is the exact bytes of the served model file.
        assertArrayEquals("model".getBytes(), ((ModelRenderable) node.getRenderable()).getData());
        // The 0.5 from _3DFileScale becomes the node's local scale.
        assertEquals(0.5f, node.getLocalScale().x, 0.001f);

        // "AR": over the camera, once the permission is there; the model is placed when it tracks.
        shadowOf(host.getApplication()).grantPermissions(CAMERA);
        // find returns the last match, which is taken here to be the mode toggle.
        ModeToggle toggle = find(root, ModeToggle.class);
        toggle.performClick();
        assertEquals("AR", toggle.getMode());
        ArView cameraView = (ArView) root.getChildAt(0);
        // Switching to "AR" puts a new ArView with a session in the first slot and hides the 3D
        // view.
        assertTrue(cameraView != arView && cameraView.hasSession());
        assertEquals(View.GONE, arView.getVisibility());
        // The model downloads on a thread; the frame loop places it once it has loaded.
        assertTrue(Looping.until(() -> {
            // Each poll advances the clock by 20 ms so the frame loop gets to run.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            return !scene(cameraView).isEmpty();
        }));
        assertNotNull(scene(cameraView).get(0).getRenderable());

        find(root, ActionButton.class).performClick();
        // The action button opens the Description link in a new activity.
        assertEquals(LINK, shadowOf(ar.get()).getNextStartedActivity().getDataString());
        assertTrue(Looping.until(() -> tracked().contains("/click")));
        for (StubServer.Request r : server.requests()) {
            if (r.host.equals("track.example")) {
                // The path is passed as the message, so a failure shows which request broke the
                // rule; each tracker request carries one x-vamp-token value.
                assertEquals(r.path, List.of("YOUR_VAMP_TOKEN"), r.headers.get("x-vamp-token"));
                assertFalse(r.path, r.path.contains("{"));
                // The {OS}, {SDKV} and {UKEY} macros must be expanded into os=android, the SDK
                // version and a ukey.
                assertTrue(r.path, r.path.contains("?os=android&sdk=" + VAMP.SDKVersion() + "&ukey="));
            }
        }

        // The shutter: a screenshot file, saved into the pictures.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Writes to the first image insert URI are captured in saved, so the bytes saved to the
        // gallery can be compared with the file.
        shadowOf(ar.get().getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        ((ImageButton) root.getChildAt(root.getChildCount() - 2)).performClick();
        File dir = new File(ar.get().getCacheDir(), "vamp_ar_screenshot");
        // Each poll advances 100 ms until the save has written its bytes.
        assertTrue(Looping.until(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return saved.size() > 0;
        }));
        // The gallery copy equals the first file in the screenshot cache directory.
        assertArrayEquals(Files.readAllBytes(dir.listFiles()[0].toPath()), saved.toByteArray());

        ((ImageButton) root.getChildAt(root.getChildCount() - 3)).performClick();
        assertTrue(ar.get().isFinishing());
        // Running the AR activity through to destroy comes before waiting for "closed true".
        ar.pause().stop().destroy();
        assertTrue(Looping.until(() -> events.contains("closed true")));
        // Codes arrive as ints, first OPEN_LINK from the link button and then CLOSE.
        assertEquals(List.of(ArResult.ArResultCode.OPEN_LINK.getInt(), ArResult.ArResultCode.CLOSE.getInt()), results);
        // Closing the AR end card also finishes the player activity.
        assertTrue(player.get().isFinishing());
    }

    @Test
    public void arAdWithoutArContentTracksThroughItsVast() throws Exception {
        // No model, so no AR content; the VAST's own trackers carry no macros.
        write("vast.example/ad.xml", vast("VAMP-AR", "").replaceAll("\\?os=[^<]*<", "<"));
        loadAndShow();
        assertTrue(Looping.play(() -> events.contains("completed")));
        assertTrue(Looping.until(() -> tracked().contains("/impression")));
    }

    private EndCardView loadAndShow() {
        // The test waits for "loaded VAMP" before showing, since show needs a loaded ad and must
        // return true.
        vamp.load();
        assertTrue(Looping.until(() -> events.contains("loaded VAMP")));
        assertTrue(vamp.show());
        // Idling lets the posted player launch appear as the next started intent.
        shadowOf(getMainLooper()).idle();
        Intent intent = shadowOf(host).getNextStartedActivity();
        player = Robolectric.buildActivity(VAMPPlayerActivity.class, intent).setup();
        return find(player.get().getWindow().getDecorView(), EndCardView.class);
    }


    private static List<Node> scene(ArView view) {
        // The ArView's scene view is cast to Sceneform's ArSceneView to reach the scene's
        // top-level nodes.
        return ((ArSceneView) view.getSceneView()).getScene().getChildren();
    }

    /** The last view under root of the class. */
    private static <T> T find(View root, Class<T> type) {
        // The search is depth-first, and each later match replaces found, so the last matching
        // view in child order wins and root counts only when nothing under it matches.
        T found = type.isInstance(root) ? type.cast(root) : null;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T child = find(((ViewGroup) root).getChildAt(i), type);
                found = child != null ? child : found;
            }
        }
        return found;
    }

    private List<String> tracked() {
        // Query strings are cut off so paths compare without the expanded macros.
        return server.requests().stream().filter(r -> r.host.equals("track.example"))
                .map(r -> r.path.replaceAll("\\?.*", "")).collect(Collectors.toList());
    }

    private void write(String path, String content) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** The trackers of a VAMP-AR ad carry the macros that ArMacroTracker expands. */
    private static String vast(String adSystem, String extensions) {
        // The ampersands are XML-escaped because the query sits inside the document, and after
        // parsing they become plain & in the requested URLs.
        String q = adSystem.equals("VAMP-AR") ? "?os={OS}&amp;sdk={SDKV}&amp;ukey={UKEY}" : "";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"3.0\"><Ad id=\"1\"><InLine>"
                + "<AdSystem>" + adSystem + "</AdSystem><AdTitle>ad</AdTitle><Description>" + LINK
                + "</Description>" + "<Impression>" + track("impression", q) + "</Impression><Creatives>"
                + "<Creative id=\"1\" sequence=\"1\"><Linear><Duration>00:00:08</Duration><TrackingEvents>"
                + tracking("start", q) + tracking("firstQuartile", q) + tracking("midpoint", q)
                + tracking("thirdQuartile", q) + tracking("complete", q)
                + "<Tracking event=\"progress\" offset=\"00:00:05\">" + track("progress5", q) + "</Tracking>"
                + "</TrackingEvents><VideoClicks><ClickTracking>" + track("click", q) + "</ClickTracking></VideoClicks><MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\""
                + " width=\"640\" height=\"360\">https://media.example/ad.mp4</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives>" + extensions + "</InLine></Ad></VAST>";
    }

    private static String tracking(String event, String q) {
        return "<Tracking event=\"" + event + "\">" + track(event, q) + "</Tracking>";
    }

    /**
     * Each tracker path is the event name, so tracked() shows which event fired.
     */
    private static String track(String name, String q) {
        return "https://track.example/" + name + q;
    }
}
