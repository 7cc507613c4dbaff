/*
 * Serves two VAST documents, a media file and tracker endpoints from a temporary folder through
 * StubServer, then loads and shows the ad with VAMPPlayer and inspects the AdSession objects it
 * records. setUp writes the files and starts the server before each test, and tearDown stops it.
 * The show helper builds a host activity, waits for the player to be ready, and relaunches the
 * intent it starts as a VAMPPlayerActivity. AdSession.sessions is a static list, so setUp clears
 * it for every test. Each test then drives playback with Looping and compares the session's
 * events, obstructions and the paths the server received.
 */
package jp.obnotia.vamp.ad;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.INTERNET;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.ViewGroup;

import com.iab.omid.library.supershipjp1.adsession.AdSession;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import jp.obnotia.vamp.Looping;
import jp.obnotia.vamp.player.VAMPPlayer;
import jp.obnotia.vamp.player.VAMPPlayerActivity;
import jp.obnotia.vamp.player.view.PlayerView;
import stubs.server.StubServer;

/**
 * A VAST ad with a viewability tracker, played through VAMPPlayer, is measured by an OMID
 * session on the player's view, and the tracker's URLs go out for its events.
 */
@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

    /**
     * The with.xml ad declares one OMID script resource and five tracking events here; vast("")
     * gives the same ad without them, which adWithoutTrackersHasNoSession relies on.
     */
    private static final String VERIFICATION = "<AdVerifications><Verification vendor=\"vendor-om\">"
            + "<JavaScriptResource apiFramework=\"omid\"><![CDATA[https://track.example/omid.js]]></JavaScriptResource>"
            + "<VerificationParameters><![CDATA[id=1]]></VerificationParameters><TrackingEvents>"
            + "<Tracking event=\"start\">https://track.example/omid/start</Tracking>"
            + "<Tracking event=\"firstQuartile\">https://track.example/omid/firstQuartile</Tracking>"
            + "<Tracking event=\"midpoint\">https://track.example/omid/midpoint</Tracking>"
            + "<Tracking event=\"thirdQuartile\">https://track.example/omid/thirdQuartile</Tracking>"
            + "<Tracking event=\"complete\">https://track.example/omid/complete</Tracking>"
            + "</TrackingEvents></Verification></AdVerifications>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;

    private VAMPPlayer player;

    @Before
    public void setUp() throws Exception {
        // Files sit at host/path under the folder root, the same host and path as the https URLs
        // the VAST documents use, because the server is started on that root.
        write("vast.example/with.xml", vast(VERIFICATION));
        write("vast.example/without.xml", vast(""));
        write("media.example/ad.mp4", "video");
        server = StubServer.start(folder.getRoot());
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(INTERNET, ACCESS_NETWORK_STATE);
        // Every media source reports 8000 ms with no preparation delay, which matches the VAST's
        // 00:00:08 duration and the 8f duration asserted later.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        AdSession.sessions.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sessionFollowsPlaybackAndTrackerUrlsAreSent() {
        ActivityController<VAMPPlayerActivity> controller = show("with.xml");
        // Exactly one session is expected for the one ad shown.
        assertEquals(1, AdSession.sessions.size());
        AdSession session = AdSession.sessions.get(0);
        assertTrue(session.started);
        // The measured view is a container whose first child is the PlayerView, not the PlayerView
        // itself.
        assertTrue(((ViewGroup) session.adView).getChildAt(0) instanceof PlayerView);
        assertEquals("https://track.example/omid.js", session.resources.get(0).url.toString());
        // close button (not cancelable), info mark and sound area
        assertEquals(3, session.obstructions.size());

        // The assertion fails if playback never reaches a recorded complete event.
        assertTrue(Looping.play(() -> session.events.contains("complete")));
        // each prepare unmutes, so the volume change comes first
        assertEquals(Arrays.asList("volumeChangeOn", "impression", "start", "firstQuartile",
                "midpoint", "thirdQuartile", "complete"), session.events);
        // The 8000 ms from the media info provider is reported to the session in seconds, so 8.
        assertEquals(8f, session.duration, 0.01f);
        // the sound area is no longer an obstruction once the end card is up
        assertEquals(2, session.obstructions.size());
        List<String> expected = Arrays.asList("/omid/start", "/omid/firstQuartile",
                "/omid/midpoint", "/omid/thirdQuartile", "/omid/complete");
        // Tracker requests go out asynchronously, so the test polls; containsAll ignores their
        // order and any other requests.
        assertTrue(Looping.until(() -> trackerPaths().containsAll(expected)));

        // The session must still be open after completion and only finish once the player is
        // closed.
        assertFalse(session.finished);
        player.close();
        assertTrue(Looping.until(() -> session.finished));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void bufferingIsWeighedAgainstThePlayedShare() {
        List<MediaPlayer> players = new ArrayList<>();
        // The create listener collects every MediaPlayer made, and the last one is the one playing
        // the ad.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(mediaPlayer));
        show("with.xml");
        AdSession session = AdSession.sessions.get(0);
        assertTrue(Looping.play(() -> session.events.contains("midpoint")));
        MediaPlayer mediaPlayer = players.get(players.size() - 1);
        // The listener is read by reflection from the platform field so the test can call it with
        // a chosen percentage.
        MediaPlayer.OnBufferingUpdateListener buffering =
                ReflectionHelpers.getField(mediaPlayer, "mOnBufferingUpdateListener");
        // half played and 40 % buffered: playback has caught up with the buffer
        buffering.onBufferingUpdate(mediaPlayer, 40);
        // Only the latest event is checked, so events before the buffering update don't matter
        // here.
        assertEquals("bufferStart", session.events.get(session.events.size() - 1));
    }

    @Test
    public void adWithoutTrackersHasNoSession() {
        // With no verification block, the player still runs, and no session is created at all.
        assertFalse(show("without.xml").get().isFinishing());
        assertTrue(AdSession.sessions.isEmpty());
    }

    /**
     * Each step must succeed in order: the VAST loads from the stub server, isReady must become
     * true, show must return true, and idling the main looper lets the posted activity start
     * appear as the next started intent before it is built and set up.
     */
    private ActivityController<VAMPPlayerActivity> show(String vast) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        player = new VAMPPlayer(host);
        player.loadVAST("https://vast.example/" + vast, null);
        assertTrue(Looping.until(player::isReady));
        assertTrue(player.show(host));
        shadowOf(getMainLooper()).idle();
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(VAMPPlayerActivity.class, intent).setup();
    }


    private List<String> trackerPaths() {
        // The host and /omid/ prefix leave out the impression request, which goes to /impression
        // on the same host.
        return server.requests().stream()
                .filter(r -> r.host.equals("track.example") && r.path.startsWith("/omid/"))
                .map(r -> r.path).collect(Collectors.toList());
    }

    private void write(String path, String content) throws Exception {
        File file = new File(folder.getRoot(), path);
        // mkdirs creates the host directory in the path.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds a VAST 4.1 inline ad with one 8 s linear creative, one progressive mp4 and an
     * impression URL, with the verifications fragment placed between the impression and the
     * creatives.
     */
    private static String vast(String verifications) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"4.1\"><Ad id=\"1\"><InLine>"
                + "<AdSystem>test</AdSystem><AdTitle>ad</AdTitle>"
                + "<Impression>https://track.example/impression</Impression>" + verifications
                + "<Creatives><Creative id=\"1\" sequence=\"1\"><Linear><Duration>00:00:08</Duration>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\""
                + " height=\"360\">https://media.example/ad.mp4</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>";
    }
}
