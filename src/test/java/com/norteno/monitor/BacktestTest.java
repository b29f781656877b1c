/*
 * Tests the backtest screen. Preset results load when it opens, and the seek bars map to labelled
 * values. A custom run replaces the presets with its own summary and trades, and the run button is
 * disabled and relabelled while it runs. A failing request, issued by hand through BacktestTask,
 * re-enables the button and toasts the server's error without touching the results. Results live
 * in container, with progressBar kept as its last child.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import app.ui.BacktestTask;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BacktestTest extends ScreenTestBase {
    @Test
    public void presetsOnOpenThenACustomRunFromTheControls() throws Exception {
        BacktestActivity a = open(BacktestActivity.class);
        assertTrue(TestBackend.settle(() -> findStarting(a.container, "Best Preset Performance") != null, 30));
        assertEquals(View.GONE, a.progressBar.getVisibility());
        assertEquals("65", a.scoreThValueText.getText().toString());

        // The labels add offsets to some progress values: hold 0 reads "1d" and max positions 2
        // reads "3". Score, stop loss and drawdown show their raw values.
        a.scoreThSeekBar.setProgress(70);
        a.holdSeekBar.setProgress(0);
        a.maxPosSeekBar.setProgress(2);
        a.slSeekBar.setProgress(5);
        a.ddSeekBar.setProgress(0);
        // The trend toggle adds "trend filter" to the custom run's title, which is checked below.
        a.trendToggle.performClick();
        assertEquals("70", a.scoreThValueText.getText().toString());
        assertEquals("1d", a.holdValueText.getText().toString());
        assertEquals("3", a.maxPosValueText.getText().toString());
        assertEquals("5%", a.slValueText.getText().toString());
        assertEquals("0%", a.ddValueText.getText().toString());

        a.runButton.performClick();
        assertFalse(a.runButton.isEnabled());
        assertEquals("Running...", a.runButton.getText().toString());
        // The old results are cleared when the run starts, leaving one view ahead of the progress
        // bar.
        assertEquals(2, a.container.getChildCount());
        assertEquals(a.progressBar, a.container.getChildAt(1));
        assertEquals(View.VISIBLE, a.progressBar.getVisibility());
        assertTrue(TestBackend.settle(() -> a.runButton.isEnabled(), 30));
        assertEquals("Run Backtest", a.runButton.getText().toString());
        assertNull(findStarting(a.container, "Best Preset Performance"));
        assertNotNull(findStarting(a.container, "Custom: score>=70, hold 1d, max 3, SL 5%, trend filter"));
        assertNotNull(findStarting(a.container, "Recent Trades"));
        assertEquals(a.progressBar, a.container.getChildAt(a.container.getChildCount() - 1));
        assertEquals(View.GONE, a.progressBar.getVisibility());
    }

    @Test
    public void aFailedRunShowsItsError() throws Exception {
        BacktestActivity a = open(BacktestActivity.class);
        assertTrue(TestBackend.settle(() -> findStarting(a.container, "Best Preset Performance") != null, 30));
        int children = a.container.getChildCount();
        // The button is disabled by hand, as a run would do, so seeing it enabled again proves the
        // task finished.
        a.runButton.setEnabled(false);
        // A score_th that is not a number gets a bad_request reply, which is shown in the toast.
        new BacktestTask(a, 1).execute(new String[]{"https://service.example/api/app/backtest/custom?score_th=high"});
        assertTrue(TestBackend.settle(() -> a.runButton.isEnabled(), 30));
        assertEquals("Backtest failed: bad_request", ShadowToast.getTextOfLatestToast());
        // The child count is unchanged, so a failed run leaves the preset results in place.
        assertEquals(children, a.container.getChildCount());
    }
}
