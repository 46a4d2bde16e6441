/*
 * Checks the display formatters. Counts switch to K and M units from 1000, relative times step
 * through minutes, hours and days, and Analytics.formatNumber groups digits.
 */
package com.elmetia.tools;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void formatCountUsesUnitsFromAThousand() {
        assertEquals("999", Tools.formatCount(999));
        assertEquals("1K", Tools.formatCount(1000));
        // 1290 gives 1.2K, not 1.3K, so the decimal is cut rather than rounded; 12900 gives 12K,
        // so a decimal is shown only for 1290 and not for 12900.
        assertEquals("1.2K", Tools.formatCount(1290));
        assertEquals("12K", Tools.formatCount(12900));
        assertEquals("1.5M", Tools.formatCount(1500000));
    }

    @Test
    public void formatTimeSteps() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        assertEquals("just now", Tools.formatTime(context, now - 59 * 1000L));
        // Each case subtracts one more second so the elapsed time sits clearly past the 5 min, 23
        // h and 6 d marks.
        assertEquals("5 min ago", Tools.formatTime(context, now - 5 * 60 * 1000L - 1000));
        assertEquals("23 h ago", Tools.formatTime(context, now - 23 * 3600 * 1000L - 1000));
        assertEquals("6 d ago", Tools.formatTime(context, now - 6 * 86400 * 1000L - 1000));
    }

    @Test
    public void formatNumberGroupsDigits() {
        assertEquals("1,234,567", Analytics.formatNumber("1234567", 3));
        // Digits go in groups of three, and the minus sign is not counted as a digit, so -123 gets
        // no comma.
        assertEquals("-123", Analytics.formatNumber("-123", 3));
    }
}
