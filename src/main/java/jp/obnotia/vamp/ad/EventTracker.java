package jp.obnotia.vamp.ad;

import android.content.Context;
import android.view.View;

import com.iab.omid.library.supershipjp1.adsession.AdSession;
import com.iab.omid.library.supershipjp1.adsession.VerificationScriptResource;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.obnotia.vamp.device.HttpTask;
import jp.obnotia.vamp.player.ad.AdMediaInfo;
import jp.obnotia.vamp.player.model.ResourceInfo;
import jp.obnotia.vamp.player.view.VideoPlayerView;
import jp.obnotia.vamp.util.CommonUtils;

/**
 * Viewability tracking for one ad. A measurement session is opened for the ad's viewability
 * trackers on the attached view; each event goes to the session and to the trackers' URLs for
 * that event. The session ends at finish, and adSession is null from then on.
 */
public class EventTracker {

    public AdSession adSession;

    private final List<ResourceInfo> trackers;

    public EventTracker(Context context, AdMediaInfo adConfiguration) {
        this.trackers = adConfiguration.getMetadata().getViewabilityTrackers();
        List<VerificationScriptResource> resources = new ArrayList<>();
        for (ResourceInfo tracker : trackers) {
            resources.add(new VerificationScriptResource(tracker.getName(), tracker.getUrl(),
                    tracker.getDescription()));
        }
        this.adSession = AdSession.createAdSession(resources);
    }

    public void attachTo(View view) {
        adSession.registerAdView(view);
        adSession.start();
    }

    public void setCancelable(boolean cancelable) {
        adSession.setSkippable(cancelable);
    }

    /**
     * The position is read only for start, where it gives the media duration.
     */
    public void track(TrackingEvent event, VideoPlayerView position) {
        if (adSession == null) {
            return;
        }
        if (event == TrackingEvent.start) {
            adSession.mediaStart(position.getDuration() / 1000f);
        } else if (event != TrackingEvent.finish) {
            adSession.event(event.name());
        }

        for (ResourceInfo tracker : trackers) {
            URL url = tracker.getUrls().get(event.name());
            if (url != null) {
                CommonUtils.executeTask(
                        new HttpTask(url.toString(), new UrlRequestCallback(this, url)));
            }
        }

        if (event == TrackingEvent.finish) {
            adSession.finish();
            adSession = null;
        }
    }
}
