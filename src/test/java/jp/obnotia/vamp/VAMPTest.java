/*
 * Drives VAMP end to end for placement p1. StubServer serves a mediation answer that the tests
 * write as files under the temporary folder, and FiveAd and Tapjoy are set up with the outcome
 * each should report. A listener turns every callback into a string in events, and heard runs the
 * main looper until the wanted string appears. Tests compare those strings, the recorded requests
 * and the network configs. The checks cover fallback through the answer's entries in order,
 * timeouts, expiry, the frequency cap, privacy and test flags, and log posts.
 */
package jp.obnotia.vamp;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.INTERNET;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;

import com.five_corp.ad.FiveAd;
import com.five_corp.ad.FiveAdFormat;
import com.five_corp.ad.NeedChildDirectedTreatment;
import com.five_corp.ad.NeedGdprNonPersonalizedAdsTreatment;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyConnectFlag;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.obnotia.vamp.device.RequestParams;
import stubs.server.StubServer;

/**
 * An app's VAMP loads a rewarded ad through the mediation answer served on
 * 127.0.0.1 (FIVE, then Tapjoy, over their stand-ins) and shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class VAMPTest {

    private static final String P = "p1";
    /**
     * The adParams and param values reappear in the network configs, as app-1 does in FiveAd's
     * appId; this entry is first in the default answer, so it is tried first.
     */
    private static final String FIVE = "{\"adnw\":\"LINEAds\",\"seqId\":\"s1\",\"weight\":2,"
            + "\"adParams\":\"app-1\",\"param\":{\"slotId\":\"slot-1\"}}";
    private static final String TAPJOY = "{\"adnw\":\"Tapjoy\",\"seqId\":\"s2\",\"weight\":1,"
            + "\"adParams\":\"key-1\",\"param\":{\"placement\":\"video\"}}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private Activity activity;
    private VAMP vamp;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        FiveAd.setUp("LOADED");
        Tapjoy.setUp("FILLED");
        // The file's path, relative to the folder root, is the host plus path of the request it
        // answers, as mediationRequest rebuilds it.
        serve("ad.example/mediation/" + P, "{\"mediation\":[" + FIVE + "," + TAPJOY + "]}");
        server = StubServer.start(tmp.getRoot());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The app is given the network permissions an installed app would hold before any load.
        shadowOf(activity.getApplication()).grantPermissions(INTERNET, ACCESS_NETWORK_STATE);
        vamp = newVamp(P);
    }

    @After
    public void tearDown() {
        VAMP.clearPreferences(activity);
        VAMP.setTestMode(false);
        VAMP.setDebugMode(false);
        VAMP.setMediationTimeout(15);
        VAMPPrivacySettings.setConsentStatus(VAMPPrivacySettings.ConsentStatus.UNKNOWN);
        VAMPPrivacySettings.setChildDirected(VAMPPrivacySettings.ChildDirected.UNKNOWN);
        server.stop();
    }

    /**
     * Writes a body for StubServer to return; mkdirs is needed because paths nest folders such as
     * the host and "mediation".
     */
    private void serve(String path, String body) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), body);
    }

    private VAMP newVamp(String placementId) {
        VAMP v = new VAMP(activity, placementId);
        // Each callback's string format is what the assertions match, so changing one breaks the
        // tests that look for it.
        v.setVAMPListener(new VAMP.VAMPListener() {
            public void onLoadSuccess(VAMPAd ad) { events.add("loaded " + ad.getAdnwName() + " " + ad.getSeqId()); }
            public void onLoadFailure(VAMPAd ad, VAMPError e, RequestParams i) { events.add("loadFailure " + ad.getAdnwName() + " " + e); }
            public void onStartLoading(VAMPAd ad) { events.add("start " + ad.getAdnwName()); }
            public void onOpened(VAMPAd ad) { events.add("opened"); }
            public void onFailed(VAMPAd ad, VAMPError e, RequestParams i) { events.add("failed " + e); }
            public void onClosed(VAMPAd ad, boolean reward) { events.add("closed " + ad.getAdnwName() + " " + reward); }
            public void onCompleted(VAMPAd ad) { events.add("completed"); }
            public void onExpired(String placementId) { events.add("expired " + placementId); }
            public void onStateChanged(VAMP.VAMPState o, VAMP.VAMPState n) { events.add(o + ">" + n); }
        });
        return v;
    }

    /**
     * Gives up after a minute and returns false, so a missing event fails the assert instead of
     * hanging.
     */
    private boolean heard(String event) {
        return Looping.until(() -> events.contains(event));
    }

    /**
     * The first recorded request not aimed at the log host is the mediation request; its query
     * string is kept.
     */
    private String mediationRequest() {
        for (StubServer.Request r : server.requests()) {
            if (!r.host.equals("log.example")) {
                return r.host + r.path;
            }
        }
        return null;
    }

    private void loadAndShow() {
        vamp.load();
        assertTrue(heard("loaded LINEAds s1"));
        assertTrue(vamp.show());
        assertTrue(heard("closed LINEAds true"));
    }

    @Test
    public void loadReachesOnLoadSuccessThroughFive() {
        vamp.load();
        assertTrue(heard("loaded LINEAds s1"));
        assertTrue(vamp.isReady());
        assertTrue(mediationRequest().startsWith("ad.example/mediation/p1?app="));
        assertEquals("app-1", FiveAd.getConfig().appId);
        assertEquals(FiveAdFormat.VIDEO_REWARD, FiveAd.getConfig().formats.iterator().next());
    }

    @Test
    public void emptyPlacementFailsWithInvalidParameter() {
        // An empty placement fails at once: no state change and no network is even started.
        newVamp("").load();
        assertEquals(Arrays.asList("failed INVALID_PARAMETER"), events);
    }

    @Test
    public void showGivesOpenedCompletedAndClosedWithRewardAndReportsTheStates() {
        loadAndShow();
        List<String> states = new ArrayList<>(events);
        states.removeIf(e -> !e.contains(">"));
        // A full show passes through four states and returns to IDLE.
        assertEquals(Arrays.asList("IDLE>LOADING", "LOADING>LOADED", "LOADED>SHOWING", "SHOWING>IDLE"), states);
        events.removeIf(e -> e.contains(">"));
        assertEquals(Arrays.asList("start LINEAds", "loaded LINEAds s1", "opened", "completed",
                "closed LINEAds true"), events);
        // A shown ad is used up, so the placement is no longer ready.
        assertFalse(vamp.isReady());
    }

    @Test
    public void aFailingNetworkFallsThroughToTheNext() throws Exception {
        // The first entry reports no fill, recorded as NO_ADSTOCK, and the second entry, s2, is
        // loaded in its place.
        FiveAd.setUp("NO_FILL");
        vamp.load();
        assertTrue(heard("loaded Tapjoy s2"));
        assertTrue(events.contains("loadFailure LINEAds NO_ADSTOCK"));

        // Tapjoy connects but has no content: FIVE, next in the answer, is tried.
        serve("ad.example/mediation/p2", "{\"mediation\":[" + TAPJOY + "," + FIVE + "]}");
        FiveAd.setUp("LOADED");
        Tapjoy.setUp("NO_CONTENT");
        newVamp("p2").load();
        assertTrue(heard("loaded LINEAds s1"));
        assertTrue(events.contains("loadFailure Tapjoy NO_ADSTOCK"));
    }

    @Test
    public void bothFailingGiveNoAdstock() {
        FiveAd.setUp("NO_FILL");
        // The second entry's failure is recorded as ADNETWORK_ERROR, yet the load as a whole fails
        // with NO_ADSTOCK, as when no entry has an ad.
        Tapjoy.setUp("FAILED");
        vamp.load();
        assertTrue(heard("failed NO_ADSTOCK"));
        assertTrue(events.contains("loadFailure Tapjoy ADNETWORK_ERROR"));
    }

    @Test
    public void noneAnsweringTimesOutToTheNextAndFails() {
        // Neither network answers, so only the 1-second timeout ends each attempt.
        FiveAd.setUp(null);
        Tapjoy.setUp(null);
        VAMP.setMediationTimeout(1);
        vamp.load();
        assertTrue(heard("start LINEAds"));
        // Moves the looper's clock 5 seconds, past the first entry's timeout, which starts the
        // second entry; the next 5 seconds time that one out too.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(events.contains("loadFailure LINEAds MEDIATION_TIMEOUT"));
        assertTrue(events.contains("start Tapjoy"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(events.contains("failed MEDIATION_TIMEOUT"));
    }

    @Test
    public void loadedAdExpires() throws Exception {
        vamp.load();
        assertTrue(heard("loaded LINEAds s1"));
        // Reflection reaches the private manager and its expiration task, so the test need not
        // wait for the timer.
        Field managerField = VAMP.class.getDeclaredField("manager");
        managerField.setAccessible(true);
        Field taskField = VAMPManager.class.getDeclaredField("expirationTask");
        taskField.setAccessible(true);
        // The 55-minute timer's task, run as the timer would run it.
        ((TimerTask) taskField.get(managerField.get(vamp))).run();
        assertTrue(heard("expired p1"));
        assertFalse(vamp.isReady());
    }

    @Test
    public void frequencyCapRefusesTheSecondShowAndStaysForANewVamp() {
        // A cap of one show per 60 minutes: the second load still succeeds, but its show is
        // refused.
        VAMP.setFrequencyCap(P, 1, 60);
        loadAndShow();
        events.clear();
        vamp.load();
        assertTrue(heard("loaded LINEAds s1"));
        assertFalse(vamp.show());
        assertTrue(events.contains("failed FREQUENCY_CAPPED"));
        // The cap is stored per placement id, so a new VAMP for p1 is still capped.
        newVamp(P);
        assertTrue(VAMP.getFrequencyCappedStatus(P).isCapped());
    }

    @Test
    public void privacySettingsReachTheRequestAndTheNetworks() {
        // Accepted consent shows up as FALSE for non-personalized ads and as "1" for Tapjoy;
        // child-directed shows up as child=TRUE in the query and as below consent age.
        VAMPPrivacySettings.setConsentStatus(VAMPPrivacySettings.ConsentStatus.ACCEPTED);
        VAMPPrivacySettings.setChildDirected(VAMPPrivacySettings.ChildDirected.TRUE);
        FiveAd.setUp("NO_FILL");
        vamp.load();
        assertTrue(heard("loaded Tapjoy s2"));
        assertTrue(mediationRequest().contains("&child=TRUE&"));
        assertEquals(NeedChildDirectedTreatment.TRUE, FiveAd.getConfig().needChildDirectedTreatment);
        assertEquals(NeedGdprNonPersonalizedAdsTreatment.FALSE, FiveAd.getConfig().needGdprNonPersonalizedAdsTreatment);
        assertEquals("1", Tapjoy.getUserConsent());
        assertEquals(Boolean.TRUE, Tapjoy.isBelowConsentAge());
    }

    @Test
    public void deniedConsentTakesTheStaticAnswer() throws Exception {
        // With consent denied, the answer comes from this static path rather than the mediation
        // path.
        serve("static-ads.example/adid/p1.json", "{\"mediation\":[" + FIVE + "]}");
        VAMPPrivacySettings.setConsentStatus(VAMPPrivacySettings.ConsentStatus.DENIED);
        boolean[] required = new boolean[1];
        VAMPPrivacySettings.checkUserConsent(activity, r -> required[0] = r);
        assertTrue(required[0]);
        vamp.load();
        assertTrue(heard("loaded LINEAds s1"));
        assertEquals("static-ads.example/adid/p1.json", mediationRequest());
    }

    @Test
    public void eventsReachTheLogServer() {
        loadAndShow();
        // Each name is polled on its own because log posts can arrive after the show has closed.
        for (String name : new String[] {"AdRequest", "LoadStart", "Receive", "Open", "Complete", "Close"}) {
            assertTrue(name, Looping.until(() -> server.requests().stream().anyMatch(r -> r.host.equals("log.example")
                    && r.method.equals("POST") && r.body.contains("\"name\":\"" + name + "\""))));
        }
    }

    @Test
    public void testAndDebugModeReachTheRequestAndTheNetworks() {
        // Test mode adds test=1 to the request and marks FiveAd's config as a test; debug mode
        // turns on Tapjoy's logging flag.
        VAMP.setTestMode(true);
        VAMP.setDebugMode(true);
        FiveAd.setUp("NO_FILL");
        vamp.load();
        assertTrue(heard("loaded Tapjoy s2"));
        assertTrue(mediationRequest().contains("&test=1&"));
        assertTrue(FiveAd.getConfig().isTest);
        assertEquals("true", Tapjoy.getConnectFlags().get(TapjoyConnectFlag.ENABLE_LOGGING));
        assertTrue(Build.VERSION.SDK_INT >= VAMP.SupportedOSVersion());
        assertFalse(VAMP.SDKVersion().isEmpty());
    }

    @Test
    public void tapjoyLimitedConnectLoadsAndShows() throws Exception {
        // An entry with limitedConnect set and no weight must still load and show with a reward.
        serve("ad.example/mediation/" + P, "{\"mediation\":[{\"adnw\":\"Tapjoy_c\",\"seqId\":\"s3\",\"adParams\":\"key-1\","
                + "\"param\":{\"placement\":\"video\",\"limitedConnect\":true}}]}");
        vamp.load();
        assertTrue(heard("loaded Tapjoy_c s3"));
        assertTrue(vamp.show());
        assertTrue(heard("closed Tapjoy_c true"));
        assertTrue(events.contains("completed"));
    }
}
