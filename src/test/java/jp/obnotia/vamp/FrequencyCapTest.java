/*
 * Tests the frequency cap that VAMPManager keeps per placement id. Impressions counted by
 * onShowStart are checked against a limit within a time window given in minutes, and the remaining
 * time is read in seconds. Reset and clear are covered, and so is how entries stored in shared
 * preferences read back when their window is over or their time limit is missing.
 */
package jp.obnotia.vamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/**
 * A placement is capped once its impressions reach the limit inside the window.
 */
@RunWith(RobolectricTestRunner.class)
public class FrequencyCapTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Each opened ad is also reported to the log server.
        server = StubServer.start(tmp.getRoot());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The cap lives in preferences and is read through static calls, so without this clearing
        // a count from one test would carry into the next.
        VAMPManager.clearPreferences(activity);
        server.stop();
    }

    @Test
    public void impressionsUpToTheLimitCapUntilResetOrCleared() {
        VAMPManager manager = new VAMPManager(activity, null);
        manager.setLocationId("p");
        // The id is padded with spaces, yet the statuses below are read with "p", so the cap must
        // be keyed by the trimmed id. Here the cap is 2 impressions within 60 minutes.
        VAMPManager.setFrequencyCap(" p ", 2, 60);

        manager.onShowStart(null);
        assertStatus(false, 1, 2, 60, VAMPManager.getFrequencyCapStatus("p"));
        manager.onShowStart(null);
        VAMPFrequencyCappedStatus capped = VAMPManager.getFrequencyCapStatus("p");
        assertStatus(true, 2, 2, 60, capped);
        // The remaining time is in seconds: just after the second impression, a 60-minute window
        // leaves a little under 3600, so more than 3540.
        assertTrue(capped.getRemainingTime() > 59 * 60 && capped.getRemainingTime() <= 60 * 60);

        // A reset zeroes the count but keeps the limit of 2 and the window of 60; a clear drops
        // all three.
        VAMPManager.resetFrequencyCap("p");
        assertStatus(false, 0, 2, 60, VAMPManager.getFrequencyCapStatus("p"));
        VAMPManager.clearFrequencyCap(activity, "p");
        assertStatus(false, 0, 0, 0, VAMPManager.getFrequencyCapStatus("p"));
    }

    @Test
    public void passedWindowOrMissingLimitDoesNotCap() {
        // One minute past the 60-minute window, so the stored count of 2 for "old" no longer caps.
        long hourAndMinuteAgo = System.currentTimeMillis() - 61 * 60 * 1000L;
        // The "half" entry has a count and a limit but no time limit, and the assertions expect it
        // to read back as all zeros.
        activity.getSharedPreferences("jp.obnotia.vamp", 0).edit()
                .putInt("jp.obnotia.vamp.frequencycap.impressions.old", 2)
                .putInt("jp.obnotia.vamp.frequencycap.timelimit.old", 60)
                .putInt("jp.obnotia.vamp.frequencycap.impression.old", 2)
                .putLong("jp.obnotia.vamp.frequencycap.starttime.old", hourAndMinuteAgo)
                .putInt("jp.obnotia.vamp.frequencycap.impressions.half", 1)
                .putInt("jp.obnotia.vamp.frequencycap.impression.half", 3)
                .putLong("jp.obnotia.vamp.frequencycap.starttime.half", System.currentTimeMillis())
                .commit();
        new VAMPManager(activity, null).setLocationId("old");
        new VAMPManager(activity, null).setLocationId("half");

        VAMPFrequencyCappedStatus old = VAMPManager.getFrequencyCapStatus("old");
        assertStatus(false, 0, 2, 60, old);
        // The window ended a minute ago, so the remaining time is zero or negative, not a new full
        // window.
        assertTrue(old.getRemainingTime() <= 0);
        assertStatus(false, 0, 0, 0, VAMPManager.getFrequencyCapStatus("half"));
    }

    private static void assertStatus(boolean capped, int impressions, int impressionLimit, int timeLimit,
                                     VAMPFrequencyCappedStatus status) {
        assertEquals(capped, status.isCapped());
        assertEquals(impressions, status.getImpressions());
        assertEquals(impressionLimit, status.getImpressionLimit());
        assertEquals(timeLimit, status.getTimeLimit());
    }
}
