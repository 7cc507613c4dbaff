/*
 * Checks that a report set as the last error appears in the "lasterror" entry of the result map
 * from VAMPPlayerResultHelper, with the class and line where its Throwable was created.
 */
package jp.obnotia.vamp.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.obnotia.vamp.player.model.VideoAd;

/**
 * The last error report reaches the player's result map with the place it was raised.
 */
@RunWith(RobolectricTestRunner.class)
public class VAMPPlayerReportTest {

    @Test
    public void lastErrorCarriesClassLineMessageAndCode() {
        // The report's Throwable is created in the next statement, so its expected line is this
        // statement's line plus one; moving either line breaks the match.
        int line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
        VAMPPlayerReport.setLastError(new VAMPPlayerReport(new Throwable(), VAMPPlayerError.SERVER_ERROR, "boom"));

        assertEquals("class:" + getClass().getName() + " line:" + line + " msg:boom code:SERVER_ERROR",
                VAMPPlayerResultHelper.newResult(new VideoAd()).get("lasterror"));
    }
}
