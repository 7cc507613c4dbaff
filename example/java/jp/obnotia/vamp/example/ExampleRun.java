package jp.obnotia.vamp.example;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.INTERNET;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.five_corp.ad.FiveAd;
import com.tapjoy.Tapjoy;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import jp.obnotia.vamp.ad.OverlayElement;
import jp.obnotia.vamp.player.VAMPPlayerActivity;
import jp.obnotia.vamp.player.view.EndCardView;
import stubs.server.StubServer;

/**
 * Runs the example app under Robolectric, the host here, against the stand-in server serving stubs/data, for
 * two placements: one that the SDK's own "VAMP" network fills, one that falls from FIVE to Tapjoy. It plays
 * the device's part (permissions, the media player's media info, the screen that the SDK starts, the user's
 * tap on the close button), while the example prints what its listener receives and the server each request.
 * Started by the README's command (`mvn -B -ntp -Pexample test`), not by the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start(new File("stubs/data"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        try {
            FiveAd.setUp("LOADED");
            Tapjoy.setUp("FILLED");
            run("vamp-video");
            // The FIVE stand-in answers no fill, so the mediation goes on to Tapjoy.
            FiveAd.setUp("NO_FILL");
            run("five-tapjoy");
        } finally {
            server.stop();
        }
    }

    private static void run(String placementId) {
        System.out.println("== placement " + placementId);
        Intent intent = new Intent().putExtra(ExampleActivity.EXTRA_PLACEMENT_ID, placementId);
        Activity blank = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(blank.getApplication()).grantPermissions(INTERNET, ACCESS_NETWORK_STATE);
        ExampleActivity example = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();

        for (int i = 0; i < 600 && !closed(example); i++) {
            Intent started = shadowOf(example).getNextStartedActivity();
            if (started != null && started.getComponent().getClassName().equals(VAMPPlayerActivity.class.getName())) {
                play(Robolectric.buildActivity(VAMPPlayerActivity.class, started).setup().get());
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep();
        }
    }

    /** Plays the video through, then taps the close button of the end card. */
    private static void play(VAMPPlayerActivity player) {
        EndCardView controls = find(player.getWindow().getDecorView());
        for (int i = 0; i < 300 && !controls.getView(OverlayElement.closeButton).isShown(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep();
        }
        controls.getView(OverlayElement.closeButton).performClick();
    }

    private static boolean closed(ExampleActivity example) {
        return example.events.stream().anyMatch(e -> e.startsWith("onClosed") || e.startsWith("onFailed"));
    }

    private static EndCardView find(View view) {
        if (view instanceof EndCardView) {
            return (EndCardView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EndCardView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
