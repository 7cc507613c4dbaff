/*
 * Checks how ProgressParser reads VAST offsets: times become milliseconds, and percentages are
 * only recognized, not converted.
 */
package jp.obnotia.vamp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * VAST offsets: "HH:MM:SS(.mmm)" in milliseconds, and percentages.
 */
public class ProgressParserTest {

    @Test
    public void timeAndPercentOffsets() {
        assertEquals(Long.valueOf(5000), ProgressParser.parseTimeOffset("00:00:05"));
        // One hour, two minutes and 3.5 seconds add up to 3600000 + 120000 + 3000 + 500 = 3723500.
        assertEquals(Long.valueOf(3723500), ProgressParser.parseTimeOffset("01:02:03.5"));
        // The fraction ".042" is read as 42 ms.
        assertEquals(Long.valueOf(1042), ProgressParser.parseTimeOffset("00:00:01.042"));
        // A percentage is not a time offset, so it yields null.
        assertNull(ProgressParser.parseTimeOffset("25%"));
        // A minutes field of 61 is out of range, so the value is not a time offset.
        assertFalse(ProgressParser.isTimeOffset("00:61:00"));

        assertTrue(ProgressParser.isPercentOffset("25%"));
        assertTrue(ProgressParser.isPercentOffset("12.5%"));
        // A lone sign with no number is not a percentage.
        assertFalse(ProgressParser.isPercentOffset("%"));
        assertFalse(ProgressParser.isPercentOffset("00:00:05"));
    }
}
