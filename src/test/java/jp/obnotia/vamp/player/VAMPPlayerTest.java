/*
 * Runs the whole player flow under Robolectric against a StubServer that serves files written into
 * the temporary folder, one directory per host name. Each test builds a VAMPPlayer through
 * player(), waits for the listener, and may then start VAMPPlayerActivity from the intent that
 * show() sends to the host activity. The listener appends every callback to events and keeps the
 * last params and error, which the tests poll with Looping. Tracking beacons are checked through
 * the requests the server saw for track.example. VAMPConfiguration is a shared instance, so
 * tearDown resets the cancelable flag that one test turns on.
 */
package jp.obnotia.vamp.player;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.INTERNET;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import jp.obnotia.vamp.Looping;
import jp.obnotia.vamp.VAMPConfiguration;
import jp.obnotia.vamp.ad.OverlayElement;
import jp.obnotia.vamp.player.ad.PlayerUtils;
import jp.obnotia.vamp.player.ad.VideoAdController;
import jp.obnotia.vamp.player.view.EndCardView;
import jp.obnotia.vamp.player.view.ToolbarView;
import jp.obnotia.vamp.player.view.WebContainerView;
import stubs.server.StubServer;

/**
 * VAST served on 127.0.0.1 is loaded and cached through VAMPPlayer, played full screen
 * in VAMPPlayerActivity with its tracking, cancelled through the dialog, and clicked through.
 */
@RunWith(RobolectricTestRunner.class)
public class VAMPPlayerTest {

    /**
     * Click-through URL in every VAST from vast(); tests make it openable through resolvable()
     * before tapping.
     */
    private static final String LP = "https://click.example/lp";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Started in setUp on the folder's files and stopped in tearDown.
     */
    private StubServer server;
    /**
     * Callbacks in order of arrival: "receive", "show <result>", "play", "complete" and "close
     * <hasError> <rewarded>".
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Params of the last onReceive; stays null until a load succeeds.
     */
    private Map<String, String> received;
    /**
     * Last error given to onFail; tests set it back to null before waiting on a second load.
     */
    private VAMPPlayerError error;
    private Activity host;
    private VAMPPlayer player;
    /**
     * Set by show() or by the test, once the activity has been built from the started intent.
     */
    private ActivityController<VAMPPlayerActivity> controller;
    /**
     * Second argument of loadVAST; null unless a test sets it before loading, as the web view test
     * does.
     */
    private String packageUrl;
    /** The VAST the listener loads again from onFail; it then shows from onReceive. */
    private String retry;

    @Before
    public void setUp() throws Exception {
        // A wrapper that points at inline.xml and carries its own impression, which the playback
        // test expects to be tracked alongside the inline one.
        write("vast.example/wrapper.xml", "<VAST version=\"3.0\"><Ad><Wrapper><AdSystem>W</AdSystem>"
                + "<VASTAdTagURI>https://vast.example/inline.xml</VASTAdTagURI>"
                + "<Impression>https://track.example/wrapper-impression</Impression></Wrapper></Ad></VAST>");
        write("vast.example/inline.xml", vast("", MEDIA));
        // Adds the option extension whose label becomes the install button text.
        write("vast.example/option.xml", vast("<Extensions><Extension type=\"option\" skippable=\"1\">"
                + "<Label>Install</Label><Description>Later</Description></Extension></Extensions>", MEDIA));
        // No MediaFile at all, which the load test expects to fail with FILE_NOT_FOUND.
        write("vast.example/nomedia.xml", vast("", ""));
        // The media files hold plain text, not video; playback only works once show() registers
        // media info for the cached path.
        write("media.example/low.mp4", "low");
        write("media.example/high.mp4", "high");
        // The companion image is a real PNG copied from the assets instead of text.
        Files.copy(Paths.get("src/main/assets/adgp_vamp_close.png"),
                new File(folder.getRoot(), "media.example/end.png").toPath());
        server = StubServer.start(folder.getRoot());
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(INTERNET, ACCESS_NETWORK_STATE);
        // A plain activity that plays the host role: players are built on it and the activities
        // they start are read from its shadow.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        // Without this reset the cancelable setting from cancelablePlayerClosesThroughDialog would
        // carry into later tests.
        VAMPConfiguration.getInstance().setPlayerCancelable(false);
    }

    @Test
    public void loadThroughWrapperCachesMediaThenReceives() {
        load("wrapper.xml");
        // Runs anything still queued on the main looper so that a second onReceive would show up
        // in the count below.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, events.stream().filter("receive"::equals).count());
        assertTrue(player.isReady());
        // With no decoder registered the 500 kbps file is chosen; compare
        // mediaChoiceTakesSecondLowestBitrateOfDecodableFiles.
        assertEquals("https://media.example/low.mp4", received.get("mediafile"));
        // The ad system comes from the inline document ("VAMP"), not from the wrapper's "W".
        assertEquals("VAMP", received.get("adsystem"));
        // Both the chosen video and the companion image must be in the cache before onReceive.
        assertTrue(new File(PlayerUtils.getCachePath("https://media.example/low.mp4", "")).isFile());
        assertTrue(PlayerUtils.isCached("https://media.example/end.png", ""));
    }

    @Test
    public void loadFailsWithoutMediaAndOnServerError() {
        player("nomedia.xml");
        assertTrue(Looping.until(() -> error != null));
        assertEquals(VAMPPlayerError.FILE_NOT_FOUND, error);

        error = null;
        // missing.xml is never written, so the server fails the request and the load reports
        // SERVER_ERROR.
        player("missing.xml");
        assertTrue(Looping.until(() -> error != null));
        assertEquals(VAMPPlayerError.SERVER_ERROR, error);
    }

    @Test
    public void mediaThatCannotBeOpenedFailsAndCloses() {
        load("inline.xml");
        // No media info for the cached file: the device's player can't open it.
        assertTrue(player.show(host));
        shadowOf(getMainLooper()).idle();
        controller = Robolectric.buildActivity(VAMPPlayerActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        assertTrue(Looping.until(() -> error != null && events.stream().anyMatch(e -> e.startsWith("close"))));
        // Playback failure reports UNSPECIFIED and is followed by a close event.
        assertEquals(VAMPPlayerError.UNSPECIFIED, error);
    }

    @Test
    public void mediaChoiceTakesSecondLowestBitrateOfDecodableFiles() throws Exception {
        // Registers one AVC decoder at 1920x1080, High profile, level 5.1; no WebM decoder exists.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build()).build());
        // The WebM entry is dropped as not decodable, which leaves mp4 at 500, 1200 and 3000. The
        // second lowest, 1200, is high.mp4. Every URL from media() ends in .mp4 whatever its type.
        write("vast.example/choice.xml", vast("", media("video/mp4", 3000, "top")
                + media("video/webm", 800, "webm") + media("video/mp4", 500, "low")
                + media("video/mp4", 1200, "high")));
        load("choice.xml");
        assertEquals("https://media.example/high.mp4", received.get("mediafile"));
    }

    @Test
    public void playbackTracksAndEndsOnEndCard() {
        EndCardView controls = show("wrapper.xml");
        // The countdown text is the first child of the countdown view's first child.
        TextView count = (TextView) ((ViewGroup) ((ViewGroup) controls.getView(OverlayElement.countDownView))
                .getChildAt(0)).getChildAt(0);
        assertTrue(Looping.play(() -> "5".equals(count.getText().toString())));
        ((ViewGroup) controls.getView(OverlayElement.soundButtonArea)).getChildAt(1).performClick();
        assertTrue(Looping.play(() -> events.contains("complete")));
        // The close button is visible once the video has completed.
        assertEquals(View.VISIBLE, controls.getView(OverlayElement.closeButton).getVisibility());
        // Beacons from both the wrapper and the inline document are expected, including the
        // 5-second progress offset from vast().
        assertTrue(Looping.until(() -> tracked().containsAll(List.of("/wrapper-impression", "/impression",
                "/start", "/firstQuartile", "/midpoint", "/thirdQuartile", "/progress5", "/complete",
                "/mute"))));

        controls.getView(OverlayElement.closeButton).performClick();
        // Closing after completion reports hasError false and rewarded false.
        assertTrue(Looping.until(() -> events.contains("close false false")));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void cancelablePlayerClosesThroughDialog() {
        VAMPConfiguration config = VAMPConfiguration.getInstance();
        // The alert texts set here must appear on the dialog below.
        config.setPlayerCancelable(true);
        config.setPlayerAlertTitleText("Stop?");
        config.setPlayerAlertBodyText("No reward");
        config.setPlayerAlertCloseButtonText("Stop");
        EndCardView controls = show("inline.xml");
        assertTrue(Looping.play(() -> events.contains("play")));
        ViewGroup countDown = (ViewGroup) controls.getView(OverlayElement.countDownView);
        ((ViewGroup) countDown.getChildAt(0)).getChildAt(1).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Stop?", shadowOf(dialog).getTitle().toString());
        assertEquals("No reward", shadowOf(dialog).getMessage().toString());
        assertEquals("Stop", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Stopping through the dialog reports hasError true and rewarded false, and the activity
        // finishes.
        assertTrue(Looping.until(() -> events.contains("close true false")));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void clickableTextAndInfoMarkOpenTheirPages() {
        EndCardView controls = show("inline.xml");
        View infoMark = controls.getView(OverlayElement.iMarkButton);
        // The first tap on the info mark starts no activity; only the second opens the opt-out
        // page.
        infoMark.performClick();
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
        infoMark.performClick();
        assertEquals("https://adnetwork.example/optout/",
                shadowOf(controller.get()).getNextStartedActivity().getDataString());

        resolvable(LP);
        assertTrue(Looping.play(() -> events.contains("complete")));
        // The clickable text shows the VAST Description, "More info".
        View text = find(controls, "clickable_text");
        assertEquals("More info", ((TextView) text).getText().toString());
        text.performClick();
        assertEquals(LP, shadowOf(controller.get()).getNextStartedActivity().getDataString());
        // Tapping the text sends the ClickTracking beacon and then closes with rewarded true.
        assertTrue(Looping.until(() -> tracked().contains("/click")));
        assertTrue(Looping.until(() -> events.contains("close false true")));
    }

    @Test
    public void installButtonOpensLinkAfterVideo() {
        EndCardView controls = show("option.xml");
        TextView button = (TextView) find(controls, "install_button");
        // The button label comes from the option extension's Label.
        assertEquals("Install", button.getText().toString());
        resolvable(LP);
        assertTrue(Looping.play(() -> events.contains("complete")));
        button.performClick();
        assertEquals(LP, shadowOf(controller.get()).getNextStartedActivity().getDataString());
        assertTrue(Looping.until(() -> tracked().contains("/click")));
        assertTrue(Looping.until(() -> events.contains("close false true")));
    }

    @Test
    public void endCardWebViewMenuAndCloseIcon() {
        // Must be set before show(), because player() passes it to loadVAST; the copy-URL menu
        // item is expected to copy it.
        packageUrl = "https://click.example/app";
        show("inline.xml");
        assertTrue(Looping.play(() -> events.contains("complete")));
        // No tap is made here; completion alone must lead to the /click beacon.
        assertTrue(Looping.until(() -> tracked().contains("/click")));
        ToolbarView toolbar = (ToolbarView) find(controller.get().getWindow().getDecorView(), ToolbarView.class);
        WebContainerView web = (WebContainerView) toolbar.getParent();
        assertEquals(View.VISIBLE, web.getVisibility());
        // The toolbar is measured to the full width of its web container.
        assertEquals(web.getWidth(), toolbar.getMeasuredWidthAndState());

        // The toolbar's third child opens the popup menu; item 1 copies the URL to the clipboard.
        toolbar.getChildAt(2).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(packageUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The toolbar's first child closes the web view and then the player.
        toolbar.getChildAt(0).performClick();
        assertTrue(Looping.until(() -> events.contains("close false true")));
        // released with the player: its web view and toolbar do nothing
        web.loadUrl(LP);
        toolbar.getChildAt(2).performClick();
        toolbar.setMenuItems("x");
    }

    @Test
    public void listenerRetriesFromOnFailAndShowsFromOnReceive() {
        // onFail loads this file on the same player, and onReceive then calls show().
        retry = "inline.xml";
        player("missing.xml");
        assertTrue(Looping.until(() -> events.contains("receive")));
        // The error from the first load stays recorded, while the retry receives the ad and show()
        // returns true.
        assertEquals(VAMPPlayerError.SERVER_ERROR, error);
        assertTrue(events.contains("show true"));
    }

    @Test
    public void controllerDisposedBeforeItsLoadIsHandedOnDoesNothing() {
        VideoAdController adController = new VideoAdController(host);
        // The request is queued and the controller is disposed before the main looper runs, so the
        // queued result arrives after disposal; the test passes if idling throws nothing.
        adController.requestVast(vast("", MEDIA));
        adController.dispose();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Two mp4 files at 500 and 1200 kbps, both 640x360.
     */
    private static final String MEDIA = media("video/mp4", 500, "low") + media("video/mp4", 1200, "high");

    /**
     * Builds one progressive MediaFile; its URL always ends in ".mp4", even for another type.
     */
    private static String media(String type, int bitrate, String name) {
        return "<MediaFile delivery=\"progressive\" type=\"" + type + "\" bitrate=\"" + bitrate
                + "\" width=\"640\" height=\"360\">https://media.example/" + name + ".mp4</MediaFile>";
    }

    /**
     * Builds an inline ad: an 8-second linear creative with quartile, complete, mute and 5-second
     * progress tracking, a click-through to LP, and a 320x480 PNG companion. The extensions are
     * placed after Creatives, inside InLine.
     */
    private static String vast(String extensions, String mediaFiles) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"3.0\"><Ad id=\"1\"><InLine>"
                + "<AdSystem>VAMP</AdSystem><AdTitle>ad</AdTitle><Description>More info</Description>"
                + "<Impression>https://track.example/impression</Impression><Creatives>"
                + "<Creative id=\"1\" sequence=\"1\"><Linear><Duration>00:00:08</Duration><TrackingEvents>"
                + track("start") + track("firstQuartile") + track("midpoint") + track("thirdQuartile")
                + track("complete") + track("mute")
                + "<Tracking event=\"progress\" offset=\"00:00:05\">https://track.example/progress5</Tracking>"
                + "</TrackingEvents><VideoClicks><ClickThrough>" + LP + "</ClickThrough>"
                + "<ClickTracking>https://track.example/click</ClickTracking></VideoClicks>"
                + "<MediaFiles>" + mediaFiles + "</MediaFiles></Linear></Creative>"
                + "<Creative><CompanionAds><Companion width=\"320\" height=\"480\">"
                + "<StaticResource creativeType=\"image/png\">https://media.example/end.png</StaticResource>"
                + "</Companion></CompanionAds></Creative></Creatives>" + extensions
                + "</InLine></Ad></VAST>";
    }

    private static String track(String event) {
        return "<Tracking event=\"" + event + "\">https://track.example/" + event + "</Tracking>";
    }

    /**
     * Builds a new player each call, replacing the field. The listener reads that field when it is
     * called, so a retry reloads the player that failed.
     */
    private void player(String vast) {
        player = new VAMPPlayer(host);
        player.setPlayerListener(new VAMPPlayerListener() {
            public void onReceive(Map<String, String> params) {
                received = params;
                events.add("receive");
                if (retry != null) {
                    events.add("show " + player.show(host));
                }
            }

            public void onPlay(Map<String, String> params) {
                events.add("play");
            }

            public void onComplete(Map<String, String> params) {
                events.add("complete");
            }

            public void onClose(Map<String, String> params, boolean hasError, boolean rewarded) {
                events.add("close " + hasError + " " + rewarded);
            }

            public void onFail(Map<String, String> params, VAMPPlayerError e) {
                error = e;
                if (retry != null) {
                    // Reloads from inside onFail on the same player; onReceive then shows it
                    // because retry is set.
                    player.loadVAST("https://vast.example/" + retry, null);
                }
            }

            public EndCard onShowEndCard(Map<String, String> params) {
                return null;
            }

            public void onSendBeacon(String url, Map<String, String> params) {
            }
        });
        player.loadVAST("https://vast.example/" + vast, packageUrl);
    }

    private void load(String vast) {
        player(vast);
        // Waits for either outcome so that a failing load ends the wait, then requires that it
        // succeeded.
        assertTrue(Looping.until(() -> received != null || error != null));
        assertNotNull(received);
    }

    /** Loads, gives the device the cached file's media info and starts the player activity. */
    private EndCardView show(String vast) {
        load(vast);
        // Gives the shadow media player an 8000 ms duration and no preparation delay for the
        // cached file, matching the 8-second Duration; without it the file cannot be opened.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PlayerUtils.getCachePath(
                received.get("mediafile"), "")), new ShadowMediaPlayer.MediaInfo(8000, 0));
        assertTrue(player.show(host));
        shadowOf(getMainLooper()).idle();
        Intent intent = shadowOf(host).getNextStartedActivity();
        // Builds the player activity from the intent show() sent to the host.
        controller = Robolectric.buildActivity(VAMPPlayerActivity.class, intent).setup();
        return (EndCardView) find(controller.get().getWindow().getDecorView(), EndCardView.class);
    }


    /**
     * Registers a browser activity for ACTION_VIEW on this URL so that the click-through intent
     * resolves.
     */
    private void resolvable(String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        shadowOf(controller.get().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    /** The first view under root that is of the class or carries the tag. */
    private static View find(View root, Object classOrTag) {
        if (classOrTag.equals(root.getTag()) || (classOrTag instanceof Class
                && ((Class<?>) classOrTag).isInstance(root))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), classOrTag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Paths of the server's requests to track.example, in the order they were received.
     */
    private List<String> tracked() {
        return server.requests().stream().filter(r -> r.host.equals("track.example"))
                .map(r -> r.path).collect(Collectors.toList());
    }

    private void write(String path, String content) throws Exception {
        File file = new File(folder.getRoot(), path);
        // Creates the host-named directory the StubServer serves from.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
