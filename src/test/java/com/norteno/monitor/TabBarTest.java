/*
 * Tests the bottom tab bar from the options screen. Only the current tab is selected, and tapping
 * it starts nothing. Every other tab starts its screen and finishes the current one, and the home
 * tab brings forward an existing home screen instead of stacking a new one.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabBarTest extends ScreenTestBase {
    @Test
    public void eachTabOpensItsScreenAndTheCurrentOneStays() {
        OptionsFlowActivity a = open(OptionsFlowActivity.class);
        String[] labels = {"Screener", "Watchlist", "Monitor", "Settings"};
        Class<?>[] screens = {CandidatesActivity.class, WatchlistActivity.class, MainActivity.class, SettingsActivity.class};
        // Each of the other four tabs starts unselected.
        for (String label : labels) assertFalse(label, find(a, label).isSelected());

        assertTrue(find(a, "Options").isSelected());
        find(a, "Options").performClick();
        // Tapping the selected tab starts no screen and leaves this one open.
        assertNull(started(a));
        assertFalse(a.isFinishing());

        Intent monitor = null;
        for (int i = 0; i < labels.length; i++) {
            find(a, labels[i]).performClick();
            Intent next = started(a);
            // The home-screen intent is kept so its flags can be checked after the loop.
            if (screens[i] == MainActivity.class) monitor = next;
            assertEquals(screens[i].getName(), screen(next));
            // Each tab switch finishes the current screen instead of leaving it on the back stack.
            assertTrue(a.isFinishing());
        }
        // Monitor brings the existing home screen forward.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, monitor.getFlags());
    }
}
