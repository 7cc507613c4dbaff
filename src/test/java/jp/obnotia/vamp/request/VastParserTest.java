/*
 * Checks that VastParser.parse throws VastParseException for each of five inputs: empty, a
 * non-VAST root, VAST without an Ad, an Ad with neither InLine nor Wrapper, and a Wrapper whose
 * tag URI is not a URL.
 */
package jp.obnotia.vamp.request;

import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VastParserTest {

    @Test
    public void documentsWithoutAnAdAreRejected() {
        String[] bad = {
                "",
                "<html><Ad><InLine/></Ad></html>",
                "<VAST version=\"3.0\"/>",
                "<VAST><Ad id=\"1\"/></VAST>",
                VastAdTest.wrapper("not a url"),
        };
        for (String xml : bad) {
            // The input itself is the assertion message, so a failure names the document that was
            // accepted.
            assertThrows(String.valueOf(xml), VastParser.VastParseException.class,
                    () -> new VastParser().parse(new VastAd(xml)));
        }
    }
}
