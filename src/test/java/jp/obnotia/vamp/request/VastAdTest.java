/*
 * Tests VastAd.load and the tracking calls against a StubServer that answers from files under a
 * temporary folder and records each request it gets. An inline document answers the listener at
 * once with no request, while a Wrapper answers only after its tag URI is fetched, so those tests
 * poll with Looping.until. Parse and fetch failures reach the same listener as typed VastError
 * values. The last test checks HttpTask's POST body handling against the same server.
 */
package jp.obnotia.vamp.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.obnotia.vamp.Looping;
import jp.obnotia.vamp.http.HttpResponse;
import jp.obnotia.vamp.http.HttpTask;
import jp.obnotia.vamp.util.CommonUtils;
import stubs.server.StubServer;

/**
 * VastAd.load parses a VAST document, follows a Wrapper, and its track calls reach the URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class VastAdTest {

    /**
     * One linear creative with a media file, a start tracker and a 5-second progress tracker, plus
     * a companion creative holding a static image; several tests load it.
     */
    static final String INLINE = "<VAST version=\"3.0\"><Ad id=\"1\"><InLine><AdSystem>VAMP-AR</AdSystem>"
            + "<Description><![CDATA[https://click.example/lp]]></Description>"
            + "<Impression><![CDATA[https://track.example/imp]]></Impression>"
            + "<Error>https://track.example/err</Error>"
            + "<Creatives><Creative id=\"c1\"><Linear><TrackingEvents>"
            + "<Tracking event=\"start\">https://track.example/start</Tracking>"
            + "<Tracking event=\"progress\" offset=\"00:00:05\">https://track.example/p5</Tracking>"
            + "</TrackingEvents><VideoClicks><ClickTracking>https://click.example/ct</ClickTracking></VideoClicks>"
            + "<MediaFiles><MediaFile type=\"video/mp4\" bitrate=\"500\" width=\"640\" height=\"360\">"
            + "https://media.example/a.mp4</MediaFile></MediaFiles></Linear></Creative>"
            + "<Creative><CompanionAds><Companion width=\"320\" height=\"480\">"
            + "<StaticResource creativeType=\"image/png\">https://media.example/e.png</StaticResource>"
            + "</Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>";

    /**
     * The Wrapper's AdSystem "outer" becomes the outer ad's title; VastParserTest also calls this
     * with a URI that is not a URL.
     */
    static String wrapper(String uri) {
        return "<VAST version=\"3.0\"><Ad><Wrapper><AdSystem>outer</AdSystem><VASTAdTagURI><![CDATA[" + uri
                + "]]></VASTAdTagURI></Wrapper></Ad></VAST>";
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    /**
     * Synchronized because a Wrapper's answer is added after a fetch while the test polls the
     * list.
     */
    private final List<Object[]> answers = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each answer is stored as a pair, with the ad at index 0 and the error at index 1.
     */
    private final VastAd.VastAdListener listener = (ad, error) -> answers.add(new Object[] {ad, error});

    @Before
    public void setUp() throws Exception {
        // The server is started on the temporary folder, so files written there by write are what
        // the fetches get back.
        server = StubServer.start(tmp.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void inlineAnswersAtOnceWithTheParsedAd() {
        // An inline document needs no fetch, so the answer is read right away without polling.
        VastAd.load(INLINE, listener);

        assertEquals(1, answers.size());
        VastAd ad = (VastAd) answers.get(0)[0];
        assertNull(answers.get(0)[1]);
        assertEquals("VAMP-AR", ad.getTitle());
        assertEquals("https://click.example/lp", ad.getDescription());
        assertEquals("type=video/mp4 bitrate=500 width=640 height=360 url=https://media.example/a.mp4",
                ad.getMediaFiles().get(0).toString());
        assertTrue(ad.getResources().get(0).hasContent());
        assertEquals("5000", ad.getProgressTrackers().get(0).getProgressText());
        // Parsing alone sends nothing; tracking happens only on the track calls.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void wrapperAnswersAfterItsFetchWithTheInnerAd() throws Exception {
        write("vast.example/inline.xml", INLINE);

        VastAd.load(wrapper("https://vast.example/inline.xml"), listener);

        // Nothing is answered until the inner document has been fetched.
        assertTrue(answers.isEmpty());
        assertTrue(Looping.until(() -> !answers.isEmpty()));
        VastAd ad = (VastAd) answers.get(0)[0];
        assertNull(answers.get(0)[1]);
        assertEquals("outer", ad.getTitle());
        assertEquals("VAMP-AR", ad.getWrappedAd().getTitle());
    }

    @Test
    public void malformedAndMissingDocumentsAnswerErrors() throws Exception {
        // A truncated document fails at once with XML_PARSE_ERROR and code 0.
        VastAd.load("<VAST><Ad>", listener);
        VastError parseError = (VastError) answers.get(0)[1];
        assertEquals(VastError.ErrorType.XML_PARSE_ERROR, parseError.getType());
        assertEquals(0, parseError.getCode());

        // The host's directory exists but missing.xml does not, so the fetch fails; the answer
        // still carries the outer ad, with no wrapped ad and NETWORK_ERROR code 3.
        new File(tmp.getRoot(), "vast.example").mkdirs();
        VastAd.load(wrapper("https://vast.example/missing.xml"), listener);
        assertTrue(Looping.until(() -> answers.size() == 2));
        VastError networkError = (VastError) answers.get(1)[1];
        assertEquals(VastError.ErrorType.NETWORK_ERROR, networkError.getType());
        assertEquals(3, networkError.getCode());
        assertNull(((VastAd) answers.get(1)[0]).getWrappedAd());
    }

    @Test
    public void trackCallsReachTheServedUrlsOnceWithTheHeaders() {
        VastAd.load(INLINE, listener);
        VastAd ad = (VastAd) answers.get(0)[0];
        Map<String, String> headers = Collections.singletonMap("X-Test", "1");
        List<VastError> results = Collections.synchronizedList(new ArrayList<>());
        VastAd.TrackingListener tracking = (URL url, VastError error) -> results.add(error);

        ad.trackImpressions(headers, tracking);
        ad.trackClicks(headers, tracking);
        ad.trackEvent(VastEventType.START, headers, tracking);
        // With the tracker at 5000 ms, 4000 is too early and sends nothing, 6000 passes the offset
        // and sends p5, and 7000 does not send it again, so four requests are made in all.
        ad.trackProgress(headers, tracking, 4000, 0f);
        ad.trackProgress(headers, tracking, 6000, 0f);
        ad.trackProgress(headers, tracking, 7000, 0f);

        assertTrue(Looping.until(() -> results.size() == 4));
        // Each of the four calls reports success to its listener as a null error.
        assertEquals(Collections.nCopies(4, null), results);
        // Every request must carry the header, which is read back under the lower-case name; paths
        // are sorted so the order they arrive in does not matter.
        List<String> paths = server.requests().stream()
                .peek(r -> assertEquals(List.of("1"), r.headers.get("x-test")))
                .map(r -> r.host + r.path).sorted().collect(Collectors.toList());
        assertEquals(List.of("click.example/ct", "track.example/imp", "track.example/p5", "track.example/start"), paths);
    }

    @Test
    public void httpTaskPostsItsBodyAndFailsWithoutOne() throws Exception {
        List<Object> results = Collections.synchronizedList(new ArrayList<>());
        HttpTask.Callback callback = new HttpTask.Callback() {
            public void onSuccess(HttpResponse response) { results.add(response.getResponseCode()); }
            public void onCancelled() { }
            public void onError(Exception exception) { results.add(exception.getMessage()); }
        };
        HttpTask task = new HttpTask(new URL("https://log.example/post"), "POST", callback);
        task.setRequestBody("{\"a\":1}");
        CommonUtils.executeTask(task);
        assertTrue(Looping.until(() -> results.size() == 1));
        assertEquals(200, results.get(0));
        assertEquals("POST log.example/post {\"a\":1}", server.requests().get(0).toString());

        // A POST with no body set fails with this message before any request reaches the server,
        // so the count stays at one.
        CommonUtils.executeTask(new HttpTask(new URL("https://log.example/post"), "POST", callback));
        assertTrue(Looping.until(() -> results.size() == 2));
        assertEquals("Failed to set the request body to HttpUrlConnection.", results.get(1));
        assertEquals(1, server.requests().size());
    }

    /**
     * The parent directories are made first so a host/path layout can be written.
     */
    private void write(String path, String content) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
