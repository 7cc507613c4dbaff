/*
 * Tests ArContent.create on VAST documents built by vast(), which puts a model fragment into an
 * "ar" extension under a chosen AdSystem and Description. The create helper loads the string and
 * calls ArContent.create at once, so an inline document must be parsed by the time load returns.
 * The wrapper case instead serves the inner ad through StubServer and waits for the load. The
 * assertions cover when a null result comes back, the description, the content URL and the scale.
 */
package jp.obnotia.vamp.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.obnotia.vamp.Looping;
import jp.obnotia.vamp.request.VastAd;
import stubs.server.StubServer;

/**
 * ArContent's rules: only a VAMP-AR ad (or the VAMP-AR ad a wrapper points at) has AR content,
 * which needs an sfb model tag on one line; the model scale is kept only when positive.
 */
@RunWith(RobolectricTestRunner.class)
public class ArContentTest {

    /**
     * A well-formed sfb model tag that the tests reuse when the model itself is not under test.
     */
    private static final String MODEL = "<_3DFile type=\"sfb\"><![CDATA[https://cdn.example/m.sfb]]></_3DFile>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private VastAd loaded;

    @Test
    public void onlyVampArAdSystemHasContent() throws Exception {
        // A null ad gives null rather than throwing.
        assertNull(ArContent.create(context, null, false));
        // With AdSystem "VAMP" the result is null even though the model tag is valid.
        assertNull(create(vast("VAMP", MODEL, "https://click.example/a")));
        // The content's VAST gives back the Description link of the ad it was built from.
        assertEquals("https://click.example/a",
                create(vast("VAMP-AR", MODEL, "https://click.example/a")).getVast().getDescription());

        // A wrapper that is not VAMP-AR itself gives the content of the VAMP-AR ad it wraps.
        File inner = new File(tmp.getRoot(), "vast.example/inner.xml");
        inner.getParentFile().mkdirs();
        Files.write(inner.toPath(), vast("VAMP-AR", MODEL, "https://click.example/inner")
                .getBytes(StandardCharsets.UTF_8));
        StubServer server = StubServer.start(tmp.getRoot());
        try {
            // loaded is reset so the wait below can't pass on an ad left over from an earlier
            // load.
            loaded = null;
            VastAd.load("<VAST version=\"3.0\"><Ad><Wrapper><AdSystem>VAMP</AdSystem>"
                    + "<VASTAdTagURI>https://vast.example/inner.xml</VASTAdTagURI></Wrapper></Ad></VAST>",
                    (ad, error) -> loaded = ad);
            // A wrapper resolves its inner ad over the network, so this load completes
            // asynchronously, unlike the inline ones.
            assertTrue(Looping.until(() -> loaded != null));
        } finally {
            server.stop();
        }
        ArContent wrapped = ArContent.create(context, loaded, false);
        assertEquals("https://click.example/inner", wrapped.getVast().getDescription());
        // The model URL comes from the inner ad's extension, since the wrapper has none.
        assertEquals("https://cdn.example/m.sfb", wrapped.getContentUrl());
    }

    @Test
    public void modelTagMustBeSfbWithItsUrlOnOneLine() {
        // The trailing space in the tag, the ideographic space U+3000, spaces inside the CDATA and
        // the newline before the closing tag are all trimmed away around the URL.
        assertEquals("https://cdn.example/m.sfb", create(vast("VAMP-AR",
                "<_3DFile type=\"sfb\" >\u3000 <![CDATA[ https://cdn.example/m.sfb ]]>\n</_3DFile>", "l"))
                .getContentUrl());
        // A glb type gives no content even with a well-formed URL.
        assertNull(create(vast("VAMP-AR",
                "<_3DFile type=\"glb\"><![CDATA[https://cdn.example/m.glb]]></_3DFile>", "l")));
        // A newline inside the URL itself makes the tag invalid.
        assertNull(create(vast("VAMP-AR",
                "<_3DFile type=\"sfb\"><![CDATA[https://cdn.example/\nm.sfb]]></_3DFile>", "l")));
    }

    @Test
    public void scaleIsKeptOnlyWhenPositive() {
        // " 0.5 " is trimmed and kept; "0" is not positive and "big" doesn't parse, so both fall
        // back to 1.0.
        assertEquals(0.5f, scale(" 0.5 "), 0f);
        assertEquals(1.0f, scale("0"), 0f);
        assertEquals(1.0f, scale("big"), 0f);
    }

    private float scale(String value) {
        // The scale tag follows the model tag inside the same extension.
        ArContent content = create(vast("VAMP-AR", MODEL + "<_3DFileScale>" + value + "</_3DFileScale>", "l"));
        assertNotNull(content);
        return content.getScale();
    }

    private ArContent create(String xml) {
        // Resetting loaded means a document that yields no ad reaches ArContent.create as null,
        // which returns null.
        loaded = null;
        VastAd.load(xml, (ad, error) -> loaded = ad);
        return ArContent.create(context, loaded, false);
    }

    private static String vast(String adSystem, String model, String link) {
        return "<VAST version=\"3.0\"><Ad><InLine><AdSystem>" + adSystem + "</AdSystem>"
                + "<Description>" + link + "</Description>"
                + "<Extensions><Extension type=\"ar\">" + model + "</Extension></Extensions>"
                + "</InLine></Ad></VAST>";
    }
}
