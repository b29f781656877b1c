/*
 * Tests the catalyst screen against the test backend. It waits for the lists to fill, then checks
 * the date, the scan-status rows, the judgment lines and the catalyst sentences. It then empties
 * the catalyst list twice, once before the refresh button and once before a direct run of the
 * delayed task, and checks that each action refills it with the same 21 rows. Pausing and resuming
 * must leave a refresh timer set.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.ui.DelayedPostTask;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CatalystTest extends ScreenTestBase {
    @Test
    public void dateScanStatusJudgmentAndCatalystsRefresh() throws Exception {
        ActivityController<CatalystActivity> c = openController(CatalystActivity.class);
        CatalystActivity a = c.get();
        // Waits until the catalyst list holds more than one child, because the checks below read
        // entry 1 onward.
        assertTrue(settle(() -> a.catalystsContainer.getChildCount() > 1));
        assertEquals("2025-06-13", a.dateText.getText().toString());
        assertEquals(List.of("Scan status", "2025-06-12 16:05 - done 8 stocks scanned, 2 scored 60 or more",
                "2025-06-13 16:05 - done 8 stocks scanned, 3 scored 60 or more"), texts(a.statusContainer));
        List<String> judgment = texts(a.judgmentContainer);
        assertEquals("Tone: Neutral", judgment.get(1));
        assertTrue(judgment.get(3).matches("G:-?\\d  P:-?\\d  C:-?\\d"));
        List<String> catalysts = texts(a.catalystsContainer);
        assertEquals(21, catalysts.size());
        assertEquals("Alphabet Inc. Class A (GOOGL) trades 2.3x its average volume (bullish)", catalysts.get(1));

        // Emptying the container first means the count of 21 below can only come from the click,
        // not from the first load.
        a.catalystsContainer.removeAllViews();
        a.refreshButton.performClick();
        assertTrue(settle(() -> a.catalystsContainer.getChildCount() == 21));
        assertNotNull(a.refreshTimer);
        a.catalystsContainer.removeAllViews();
        // Runs the task directly instead of waiting for the timer, and the refill must match the
        // first load row for row.
        new DelayedPostTask(a, 1).run();
        assertTrue(settle(() -> texts(a.catalystsContainer).equals(catalysts)));
        // The status list still holds its title row and the two scan rows, so a refresh does not
        // append duplicates.
        assertEquals(3, a.statusContainer.getChildCount());
        c.pause().resume();
        assertNotNull("leaving and returning restarts the timer", a.refreshTimer);
    }
}
