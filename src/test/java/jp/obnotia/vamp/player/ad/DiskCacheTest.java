/*
 * Tests DiskCache both through PlayerUtils and directly. The first test initialises the shared
 * cache on the application and checks that the cached path is a directory named after the version,
 * holding the SHA-1 of the URL plus ".0.mp4". The second opens a cache on the temporary folder and
 * steps through the edit lifecycle: a single open editor per key, abort, commit, eviction of the
 * oldest entry once a second entry arrives, and cleanup of stray ".tmp" files.
 */
package jp.obnotia.vamp.player.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The disk cache behind PlayerUtils: its file layout, edits and size limit. */
@RunWith(RobolectricTestRunner.class)
public class DiskCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void playerUtilsFindsWhatItCached() throws Exception {
        assertTrue(PlayerUtils.initDiskCache(RuntimeEnvironment.getApplication()));
        String url = "https://media.example/clip.mp4";
        // The entry is absent before putStream writes it.
        assertFalse(PlayerUtils.isCached(url, "v"));
        assertTrue(PlayerUtils.putStream(url, "v", new ByteArrayInputStream("data".getBytes())));

        assertTrue(PlayerUtils.isCached(url, "v"));
        File file = new File(PlayerUtils.getCachePath(url, "v"));
        assertEquals("v" + File.separator + HashUtil.sha1Hex(url) + ".0.mp4",
                file.getParentFile().getName() + File.separator + file.getName());
        assertEquals("data", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void editsCommitAbortAndTrimOldest() throws Exception {
        DiskCache cache = DiskCache.open(folder.getRoot(), 1, 1, 10);
        DiskCache.CacheEditor editor = cache.edit("a_bin");
        // While one editor is open, a second edit of the same key returns null.
        assertNull(cache.edit("a_bin"));
        write(editor, "123456");
        editor.abort();
        // An aborted edit leaves no entry.
        assertNull(cache.get("a_bin"));

        editor = cache.edit("a_bin");
        write(editor, "123456");
        editor.commit();
        // Key "a_bin" is stored as "a.0.bin", with the index 0 before the extension.
        assertEquals(new File(folder.getRoot(), "a.0.bin"), cache.get("a_bin"));
        // Back-dates the file so that entry a is the oldest when trimming runs.
        cache.get("a_bin").setLastModified(1000);

        editor = cache.edit("b_bin");
        write(editor, "123456");
        editor.commit();
        // With these limits, committing a second six-byte entry evicts the older a.
        assertNull(cache.get("a_bin"));
        assertTrue(cache.get("b_bin").isFile());

        File stray = new File(folder.getRoot(), "c.0.bin.tmp");
        Files.write(stray.toPath(), new byte[1]);
        // cleanup removes leftover ".tmp" files that no entry owns.
        cache.cleanup();
        assertFalse(stray.exists());
    }

    private static void write(DiskCache.CacheEditor editor, String text) throws Exception {
        // Writes stream 0, the stream that becomes the committed "<name>.0.<ext>" file.
        try (OutputStream out = editor.newOutputStream(0)) {
            out.write(text.getBytes());
        }
    }
}
