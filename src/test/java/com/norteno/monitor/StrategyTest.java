/*
 * Tests the strategy screen, which turns free text into a generated strategy and its backtest. An
 * example fills the input, and generating disables the button and shows progress until the reply
 * arrives. The results are rendered once per run into the container, above the progress bar. Empty
 * input, a signed-out user and a sixth request in a row are refused.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StrategyTest extends ScreenTestBase {
    /**
     * Counts the text views whose whole text equals the given string, so a section duplicated by a
     * second run would count as 2.
     */
    private static int count(View root, String text) {
        int n = 0;
        // Uses the base class's all() to reach every text view under root, however deeply nested.
        for (TextView t : all(root, TextView.class)) n += t.getText().toString().equals(text) ? 1 : 0;
        return n;
    }

    /**
     * Clicks generate and waits up to 30 seconds for the button to re-enable, which marks the
     * request as finished.
     */
    private static void generate(StrategyActivity a) throws Exception {
        a.btnGenerate.performClick();
        // TestBackend.settle idles the main looper in 50 ms steps, so posted UI updates from the
        // reply get to run while it waits.
        assertTrue(TestBackend.settle(() -> a.btnGenerate.isEnabled(), 30));
    }

    @Test
    public void exampleIsGeneratedAndBacktested() throws Exception {
        TestBackend.signIn(app());
        StrategyActivity a = open(StrategyActivity.class);
        TextView example = a.findViewById(R.id.tvExample3);
        // Tapping an example copies its text into the input verbatim.
        example.performClick();
        assertEquals(example.getText().toString(), a.etStrategy.getText().toString());
        a.btnGenerate.performClick();
        // While a request runs, the button is disabled, relabelled and the progress bar is
        // visible.
        assertFalse(a.btnGenerate.isEnabled());
        assertEquals("Generating...", a.btnGenerate.getText().toString());
        assertEquals(View.VISIBLE, a.progressBar.getVisibility());
        assertTrue(TestBackend.settle(() -> a.btnGenerate.isEnabled(), 30));
        assertEquals("Generate & Backtest", a.btnGenerate.getText().toString());
        assertEquals(View.GONE, a.progressBar.getVisibility());
        assertEquals(View.VISIBLE, a.tvExplanation.getVisibility());
        // The whole explanation is the failure message, so a mismatch shows what was generated.
        assertTrue(a.tvExplanation.getText().toString(), a.tvExplanation.getText().toString().contains("Stop-loss 8.0% below entry"));
        // Each result section appears exactly once; the second run below checks that old results
        // are replaced rather than appended.
        assertEquals(1, count(a.container, "Total Return"));
        assertEquals(1, count(a.container, "Recent Trades"));
        assertEquals(1, count(a.container, "Disclaimer"));
        // The progress bar stays the container's last child, so the results are inserted above it.
        assertEquals(a.progressBar, a.container.getChildAt(a.container.getChildCount() - 1));

        a.etStrategy.setText("score 70, hold 5 days, 3 positions");
        generate(a);
        assertEquals(1, count(a.container, "Recent Trades"));
        // The generated summary echoes the parsed numbers: score 70, a 5-day hold and 3 positions.
        assertNotNull(findStarting(a.container, "Generated: score>=70, hold 5d, max 3"));
    }

    @Test
    public void emptySignedOutAndTooFrequentRequestsAreRefused() throws Exception {
        StrategyActivity a = open(StrategyActivity.class);
        a.btnGenerate.performClick();
        // Empty input only sets an error on the field and shows no dialog.
        assertNotNull(a.etStrategy.getError());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        a.etStrategy.setText("Buy momentum leaders, hold 10 days");
        a.btnGenerate.performClick();
        // Signed out, a dialog appears and the button stays enabled; its positive button leads to
        // sign-in.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(a.btnGenerate.isEnabled());
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(AuthActivity.class.getName(), screen(started(a)));

        TestBackend.signIn(a);
        // Five runs pass without any toast, and the sixth in a row is refused with the rate-limit
        // text.
        for (int i = 0; i < 5; i++) generate(a);
        assertNull(ShadowToast.getTextOfLatestToast());
        generate(a);
        assertEquals(a.getString(R.string.rate_limited), ShadowToast.getTextOfLatestToast());
    }
}
