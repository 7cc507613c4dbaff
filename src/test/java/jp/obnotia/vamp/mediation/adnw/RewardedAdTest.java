/*
 * Builds a RewardedAd for one mediation entry with a 1000 ms timeout and a listener that records
 * each callback as a string in heard. The first test feeds AdResult values straight to sendResult
 * and checks which ones reach the listener, and in what order. The second test moves the main
 * looper's clock to find when the load timeout fires.
 */
package jp.obnotia.vamp.mediation.adnw;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.five_corp.ad.FiveAd;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.obnotia.vamp.AdResult;
import jp.obnotia.vamp.MediationEntry;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.device.RequestParams;

/**
 * The result bits that the adapters send, and the load timeout, as RewardedAd's listener hears them.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedAdTest {

    private final List<String> heard = new ArrayList<>();
    private RewardedAd ad;

    @Before
    public void setUp() throws Exception {
        // FIVE's stand-in does not answer; the tests answer in its place.
        FiveAd.setUp(null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediationEntry entry = new MediationEntry(new JSONObject(
                "{\"adnw\":\"LINEAds\",\"seqId\":\"s1\",\"adParams\":\"app\",\"param\":{\"slotId\":\"slot\"}}"));
        // The 1000 ms timeout is the value the timeout test splits into 999 ms plus 1 ms.
        ad = new RewardedAd.Builder(activity, entry).setTimeout(1000).setEventListener(new RewardedAd.EventListener() {
            public void onLoadSuccess(RewardedAd ad) { heard.add("loaded"); }
            public void onLoadFailure(RewardedAd ad, VAMPError e, RequestParams i) { heard.add("loadFailure " + e); }
            public void onShowStart(RewardedAd ad) { heard.add("shown"); }
            public void onComplete(RewardedAd ad) { heard.add("completed"); }
            public void onFail(RewardedAd ad, VAMPError e, RequestParams i) { heard.add("fail " + e); }
            public void onClose(RewardedAd ad, boolean reward) { heard.add("closed " + reward); }
        }).build();
    }

    @Test
    public void resultBitsReachTheListener() {
        ad.load();
        // After load, 128 is heard as "loaded".
        ad.sendResult(new AdResult(128, "LINEAds"));
        // A load answer once the load has ended is dropped.
        ad.sendResult(new AdResult(16, "LINEAds", VAMPError.NO_ADSTOCK));
        // 64 is heard as "shown".
        ad.sendResult(new AdResult(64, "LINEAds"));
        // Closed before the video completed: no reward, no completion.
        ad.sendResult(new AdResult(12, "LINEAds"));
        ad.handleVideoComplete();
        ad.sendResult(new AdResult(12, "LINEAds"));
        // The error passed with 256 reaches onFail by its name.
        ad.sendResult(new AdResult(256, "LINEAds", VAMPError.ADNETWORK_ERROR));
        ad.sendResult(new AdResult(512, "LINEAds"));
        // Seven results give six entries: the 16 after loading is dropped, 512 adds nothing, and
        // the second 12 adds two.
        assertEquals(Arrays.asList("loaded", "shown", "closed false", "completed", "closed true",
                "fail ADNETWORK_ERROR"), heard);
    }

    @Test
    public void aLoadTimesOutAfterItsTimeoutAndNotBefore() {
        ad.load();
        // At 999 ms nothing has fired; one more millisecond gives MEDIATION_TIMEOUT, so the
        // timeout fires at exactly 1000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(0, heard.size());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList("loadFailure MEDIATION_TIMEOUT"), heard);
    }
}
