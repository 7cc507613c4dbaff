/*
 * Hosts one rewarded ad. onCreate builds a VAMP for the placement ID from the Intent, attaches a
 * listener and starts the load, and a successful load posts show to the main thread's queue. Each
 * listener callback goes through print, which appends to events and writes to standard output, so
 * events holds the callbacks in the order they arrived. ExampleRun polls it for an onClosed or
 * onFailed line to know when to stop.
 */
package jp.obnotia.vamp.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPAd;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.device.RequestParams;

/**
 * An example host app: one rewarded ad for the placement ID in the Intent, loaded at once and shown as soon
 * as it is ready. Every event of the listener is printed (and kept in {@link #events}).
 */
public class ExampleActivity extends Activity {

    public static final String EXTRA_PLACEMENT_ID = "placementId";

    /**
     * Public so a driver can read it; only print adds to it.
     */
    public final List<String> events = new ArrayList<>();
    private VAMP vamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getStringExtra gives null when the Intent lacks the extra.
        vamp = new VAMP(this, getIntent().getStringExtra(EXTRA_PLACEMENT_ID));
        // This call must come before load: setVAMPListener replaces the manager, so a listener set
        // afterwards would sit on a manager that was never loaded.
        vamp.setVAMPListener(new VAMP.VAMPListener() {
            @Override
            public void onStartLoading(VAMPAd ad) {
                print("onStartLoading " + ad.getAdnwName());
            }

            @Override
            public void onLoadSuccess(VAMPAd ad) {
                print("onLoadSuccess " + ad.getAdnwName());
                // The ad is ready once this callback has returned.
                new Handler(Looper.getMainLooper()).post(vamp::show);
            }

            @Override
            public void onLoadFailure(VAMPAd ad, VAMPError error, RequestParams info) {
                print("onLoadFailure " + ad.getAdnwName() + " " + error);
            }

            @Override
            public void onOpened(VAMPAd ad) {
                print("onOpened " + ad.getAdnwName());
            }

            @Override
            public void onCompleted(VAMPAd ad) {
                print("onCompleted " + ad.getAdnwName());
            }

            @Override
            public void onClosed(VAMPAd ad, boolean rewardStatus) {
                print("onClosed " + ad.getAdnwName() + " reward:" + rewardStatus);
            }

            @Override
            public void onFailed(VAMPAd ad, VAMPError error, RequestParams info) {
                // Only the error is printed here, and the line still starts with onFailed, which
                // ExampleRun treats as the end of a run.
                print("onFailed " + error);
            }

            @Override
            public void onExpired(String placementId) {
                print("onExpired " + placementId);
            }

            @Override
            public void onStateChanged(VAMP.VAMPState oldState, VAMP.VAMPState newState) {
                print("onStateChanged " + oldState + " -> " + newState);
            }
        });
        vamp.load();
    }

    private void print(String event) {
        events.add(event);
        System.out.println("[example] " + event);
    }
}
