/*
 * Drives AdRequester with tags and checks each outcome through its listener and its VideoAd. A tag
 * that is a URL, or a Wrapper, triggers onRedirect with the URL to fetch next. An InLine document
 * triggers onAdLoaded and fills the VideoAd, and XML that does not parse triggers onError. One
 * requester is reused across requests, so what a wrapper adds stays in the ad that a later InLine
 * completes.
 */
package jp.obnotia.vamp.player.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.obnotia.vamp.player.VAMPPlayerError;

/** AdRequester: how a tag is routed and what a VAST document fills in the VideoAd. */
@RunWith(RobolectricTestRunner.class)
public class AdRequesterTest {

    /**
     * Each test gets a fresh requester, so its callbacks and VideoAd start empty.
     */
    private final AdRequester requester = new AdRequester();
    /**
     * Callbacks in the order they arrive: "loaded", "redirect <url>" or "error <error>".
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        requester.setListener(new AdRequester.AdRequestListener() {
            public void onAdLoaded(AdRequester r) {
                results.add("loaded");
            }

            public void onRedirect(AdRequester r, URL url) {
                results.add("redirect " + url);
            }

            public void onError(AdRequester r, VAMPPlayerError error, String message) {
                results.add("error " + error);
            }
        });
    }

    @Test
    public void inlineFillsTheVideoAd() {
        // Each document part is checked below against the VideoAd field that receives it:
        // companion, "apc" code, option and AdVerifications.
        requester.request("<VAST version=\"3.0\"><Ad><InLine><AdSystem>VAMP-AR</AdSystem>"
                + "<AdTitle>title</AdTitle><Description>More</Description>"
                + "<Impression>https://track.example/imp</Impression><Error>https://track.example/err</Error>"
                + "<Creatives><Creative><Linear><Duration>00:00:30</Duration><TrackingEvents>"
                + "<Tracking event=\"mute\">https://track.example/mute</Tracking>"
                + "<Tracking event=\"progress\" offset=\"25%\">https://track.example/p25</Tracking>"
                + "</TrackingEvents><VideoClicks><ClickThrough>https://click.example/lp</ClickThrough>"
                + "<ClickTracking>https://track.example/click</ClickTracking></VideoClicks><MediaFiles>"
                + "<MediaFile type=\"video/mp4\" bitrate=\"500\" width=\"640\" height=\"360\">"
                + "<![CDATA[ https://media.example/a.mp4 ]]></MediaFile></MediaFiles></Linear></Creative>"
                + "<Creative><CompanionAds><Companion width=\"320\" height=\"480\">"
                + "<StaticResource creativeType=\"image/png\">https://media.example/end.png</StaticResource>"
                + "<CompanionClickThrough>https://click.example/end</CompanionClickThrough>"
                + "</Companion></CompanionAds></Creative></Creatives><Extensions>"
                + "<Extension type=\"apc\" adnw=\"net\"><Code creativeType=\"text/html\">https://media.example/apc</Code></Extension>"
                + "<Extension type=\"option\" skippable=\"1\" level=\"4\"><Label>Get</Label></Extension>"
                + "<Extension type=\"AdVerifications\"><AdVerifications><Verification vendor=\"om\">"
                + "<JavaScriptResource>https://track.example/om.js</JavaScriptResource>"
                + "<VerificationParameters>p=1</VerificationParameters><TrackingEvents>"
                + "<Tracking event=\"start\">https://track.example/om-start</Tracking></TrackingEvents>"
                + "</Verification></AdVerifications></Extension></Extensions></InLine></Ad></VAST>");

        // A complete InLine yields exactly one onAdLoaded and neither redirect nor error.
        assertEquals(List.of("loaded"), results);
        VideoAd ad = requester.getVideoAd();
        assertEquals("VAMP-AR", ad.getAdSystem());
        assertEquals("title", ad.getAdTitle());
        assertEquals("00:00:30", ad.getDuration());
        assertEquals("More", ad.getClickableText());
        assertEquals("https://track.example/imp", ad.getImpressionUrls().get(0).toString());
        assertEquals("https://track.example/err", ad.getErrorUrls().get(0).toString());
        assertEquals("https://track.example/click", ad.getClickTrackingUrls().get(0).toString());
        assertEquals("https://click.example/lp", ad.getClickThroughUrl());
        assertEquals("https://track.example/mute",
                ad.getTrackingEvents().get(TrackingEvent.MUTE.toString()).get(0).toString());
        // The progress event with a percentage offset is kept apart from the named tracking
        // events.
        assertEquals(1, ad.getProgressEvents().size());
        // The CDATA padding around the media URL is trimmed.
        assertEquals("type=video/mp4 bitrate=500 width=640 height=360 url=https://media.example/a.mp4",
                ad.getMediaFiles().get(0).toString());

        AdCreative companion = ad.getCreatives().get(0);
        assertEquals(320, companion.getWidth());
        assertEquals(480, companion.getHeight());
        assertEquals("https://media.example/end.png", companion.getResolvedUrl());
        // The companion's CompanionClickThrough is exposed through getAdParameters.
        assertEquals("https://click.example/end", companion.getAdParameters());
        // The "apc" extension becomes a second creative, flagged as a companion, with its adnw
        // attribute as getExtra.
        AdCreative apc = ad.getCreatives().get(1);
        assertTrue(apc.isCompanion());
        assertEquals("net", apc.getExtra());
        assertEquals("https://media.example/apc", apc.getResolvedUrl());
        assertEquals("Get", ad.getOption().getLabel());
        // The level attribute is parsed as an int.
        assertEquals(4, ad.getOption().getLevel());
        assertTrue(ad.getOption().isSkippable());
        // Each Verification in AdVerifications becomes a tracker: vendor as name, script URL,
        // parameters as description, and its tracking URLs keyed by event.
        ResourceInfo tracker = ad.getViewabilityTrackers().get(0);
        assertEquals("om", tracker.getName());
        assertEquals("https://track.example/om.js", tracker.getUrl().toString());
        assertEquals("p=1", tracker.getDescription());
        assertEquals("https://track.example/om-start", tracker.getUrls().get("start").toString());
    }

    @Test
    public void urlsAndWrappersRedirectAndBadXmlFails() {
        requester.request("https://vast.example/a.xml");
        // A URL tag only asks for a redirect and builds no VideoAd.
        assertNull(requester.getVideoAd());
        requester.request("<VAST><Ad><Wrapper><Impression>https://track.example/w</Impression>"
                + "<VASTAdTagURI><![CDATA[https://vast.example/b.xml]]></VASTAdTagURI></Wrapper></Ad></VAST>");
        requester.request("<VAST><Ad><InLine><Impression>https://track.example/i</Impression>"
                + "</InLine></Ad></VAST>");
        // Unclosed XML reports SERVER_ERROR.
        requester.request("<VAST><Ad>");

        assertEquals(List.of("redirect https://vast.example/a.xml", "redirect https://vast.example/b.xml",
                "loaded", "error SERVER_ERROR"), results);
        // The wrapper's impression is kept alongside the inline one, making 2, and the failed
        // parse after them does not clear the ad.
        assertEquals(2, requester.getVideoAd().getImpressionUrls().size());
    }
}
