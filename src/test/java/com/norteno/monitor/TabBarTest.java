package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabBarTest {

    /** The bottom tab with this label. */
    private static TextView tab(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                TextView t = tab(((ViewGroup) v).getChildAt(i), label);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void eachTabOpensItsScreenAndTheCurrentOneStays() {
        TestBackend.start();
        OptionsFlowActivity a = Robolectric.setupActivity(OptionsFlowActivity.class);
        View root = a.getWindow().getDecorView();
        String[] labels = {"Screener", "Watchlist", "Monitor", "Settings"};
        Class<?>[] screens = {CandidatesActivity.class, WatchlistActivity.class, MainActivity.class, SettingsActivity.class};
        for (String label : labels) assertFalse(label, tab(root, label).isSelected());

        TextView current = tab(root, "Options");
        assertTrue(current.isSelected());
        current.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());

        Intent monitor = null;
        for (int i = 0; i < labels.length; i++) {
            tab(root, labels[i]).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            if (screens[i] == MainActivity.class) monitor = next;
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertTrue(a.isFinishing());
        }
        // Monitor brings the existing home screen forward.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, monitor.getFlags());
    }
}
