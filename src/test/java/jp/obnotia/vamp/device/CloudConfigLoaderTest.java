/*
 * Tests CloudConfigLoader against a StubServer that serves cdn.example. Before each test, setUp
 * puts an expired cache entry under URL, so no earlier cached config is used. The first test
 * serves the JSON file, loads twice and expects one request, then reads a value back from the
 * cache. The second test serves nothing, and the recorded failure stops a fresh loader from
 * requesting again. It then backdates the stored failed_date past a day and expects a second
 * request.
 */
package jp.obnotia.vamp.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.obnotia.vamp.Looping;
import jp.obnotia.vamp.cache.CacheEntry;
import jp.obnotia.vamp.cache.CacheManager;
import stubs.server.StubServer;

/**
 * The cloud config is downloaded once and then read from the cache; a failure holds off the
 * next download for a day.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudConfigLoaderTest {

    /**
     * This is the cache key primed in setUp; the first test writes the served file at the same
     * host and path.
     */
    private static final String URL = "https://cdn.example/gcplog.json";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Boolean> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(tmp.getRoot());
        // The directory always exists, but only the first test writes the JSON file, so the second
        // test's download fails.
        new File(tmp.getRoot(), "cdn.example").mkdirs();
        // The cache lives for the whole process: an expired entry drops what another test left.
        CacheManager.getInstance().putEntry(new CacheEntry("", 0), URL);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loadCachesTheConfigAndAnswersFromTheCache() throws Exception {
        Files.write(new File(tmp.getRoot(), "cdn.example/gcplog.json").toPath(),
                "{\"logUrl\":\"https://log.example/v1\"}".getBytes(StandardCharsets.UTF_8));
        CloudConfigLoader loader = new CloudConfigLoader();

        loader.load(context, results::add);
        assertTrue(Looping.until(() -> results.size() == 1));
        // The second load starts after the first result has arrived and is answered from the
        // cache, which is why the server sees one request.
        loader.load(context, results::add);

        assertEquals(List.of(true, true), results);
        assertEquals(1, server.requests().size());
        assertTrue(loader.isCached(context));
        // getCachedValue reads a single key out of the cached JSON.
        assertEquals("https://log.example/v1", loader.getCachedValue(context, "logUrl"));
    }

    @Test
    public void failedLoadHoldsOffRequestsForADay() {
        new CloudConfigLoader().load(context, results::add);
        assertTrue(Looping.until(() -> results.size() == 1));
        // A new loader reads the failure time from preferences.
        new CloudConfigLoader().load(context, results::add);
        // Both results are false, but only one request was made, because the failure time stored
        // in preferences blocks the second loader.
        assertEquals(List.of(false, false), results);
        assertEquals(1, server.requests().size());

        // (24 × 60 + 1) × 60 × 1000 = 86,460,000 ms, one minute past a day; the L suffix keeps the
        // product in long arithmetic.
        long dayAndMinuteAgo = System.currentTimeMillis() - (24 * 60 + 1) * 60 * 1000L;
        context.getSharedPreferences("jp.obnotia.vamp.CloudConfiguration", Context.MODE_PRIVATE).edit()
                .putLong("failed_date", dayAndMinuteAgo).commit();
        new CloudConfigLoader().load(context, results::add);
        // Only the request count is checked after the wait, showing the hold-off has lapsed.
        assertTrue(Looping.until(() -> results.size() == 3));
        assertEquals(2, server.requests().size());
    }
}
