/*
 * Tests the AI debate screen for three kinds of user. A paid user sees the debate, price, stance,
 * technical rows and five report flags, and one flag's dialog sends a report to the test backend.
 * A signed-out user is sent to sign-in and the screen finishes on return. A signed-in unpaid user
 * sees the trial notice, whose dialog leads to subscribing and whose tap recreates the screen.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DebateTest extends ScreenTestBase {
    @Test
    public void paidUserSeesTheDebateAndReportsAnAgent() throws Exception {
        String email = TestBackend.signIn(app());
        // Makes only this user count as paid in the test backend.
        backend.BackendServer.paidUsers = email::equals;
        DebateActivity a = openController(DebateActivity.class, "code", "MSFT").get();
        // Waits up to 30 for the debate section, whose text begins with a newline.
        assertTrue(TestBackend.settle(() -> findStarting(a.container, "\nAI debate") != null, 30));
        assertEquals(View.GONE, a.progressBar.getVisibility());
        // The price line is the symbol, two spaces, $ and a price with two decimals.
        assertTrue(findStarting(a.container, "MSFT  $").getText().toString().matches("MSFT  \\$\\d+\\.\\d\\d"));
        assertNotNull(findStarting(a.container, "\uD83D\uDCCA Rule-based"));
        // Any one of the three stance labels is accepted, whichever the data yields.
        assertTrue(findStarting(a.container, "BULLISH  (score ") != null || findStarting(a.container, "BEARISH  (score ") != null
                || findStarting(a.container, "NEUTRAL  (score ") != null);
        assertNotNull(findStarting(a.container, "Latest swing "));
        assertTrue(findStarting(a.container, "Technical Snapshot") != null && findStarting(a.container, "RSI(14)") != null);
        // Each indicator row's parent holds the label followed by its value. MA5 must read as a
        // price with two decimals, and 5D as a signed percent with one decimal, such as +1.2%.
        List<String> ma5 = texts((View) findStarting(a.container, "MA5").getParent());
        assertTrue("a moving average is a price: " + ma5, ma5.get(1).matches("\\d+\\.\\d\\d"));
        assertTrue(texts((View) findStarting(a.container, "5D").getParent()).get(1).matches("[+-]\\d+\\.\\d%"));
        List<TextView> flags = new ArrayList<>();
        for (TextView t : all(a.container, TextView.class)) if (t.getText().toString().startsWith("⚑ ")) flags.add(t);
        // Collects every text starting with the flag mark; exactly five are expected.
        assertEquals(5, flags.size());

        flags.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing OK before choosing an item only shows the pick toast. The report is sent once
        // item 1 is chosen.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(a.getString(R.string.pick), ShadowToast.getTextOfLatestToast());
        shadowOf(d).clickOnItem(1);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestBackend.settle(() -> a.getString(R.string.feedback_thanks).equals(ShadowToast.getTextOfLatestToast()), 20));
        Map<String, Object> report = null;
        // Keeps the last report from this user and checks its source and its message prefix, which
        // names the symbol and the agent.
        for (Map<String, Object> r : backend.BackendServer.reports()) if (email.equals(r.get("user"))) report = r;
        assertEquals("ai_debate", report.get("source"));
        assertTrue(report.get("message").toString().startsWith("AI Debate MSFT | Trend Analyst | "));
    }

    @Test
    public void signedOutGetsTheLoginDialogThenLeaves() {
        // Without a session the screen shows a dialog at once, and OK opens AuthActivity with
        // return_after_login set.
        ActivityController<DebateActivity> c = openController(DebateActivity.class, "code", "AAPL");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        press(d, AlertDialog.BUTTON_POSITIVE);
        Intent next = started(c.get());
        assertEquals(AuthActivity.class.getName(), screen(next));
        assertTrue(next.getBooleanExtra("return_after_login", false));
        // Coming back while still signed out makes the screen finish.
        c.pause().resume();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void unpaidUserGetsTheTrialNoticeUpgradeAndReload() throws Exception {
        TestBackend.signIn(app());
        ActivityController<DebateActivity> c = openController(DebateActivity.class, "code", "AAPL");
        DebateActivity a = c.get();
        String notice = a.getString(R.string.trial_required);
        assertTrue(TestBackend.settle(() -> findStarting(a.container, notice) != null, 20));
        assertEquals(View.GONE, a.progressBar.getVisibility());
        // The dialog's OK opens the subscribe screen.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(SubscribeActivity.class.getName(), screen(started(a)));

        // Tapping the notice recreates the activity, so the controller now holds a new instance
        // that must load the notice again.
        findStarting(a.container, notice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DebateActivity again = c.get();
        assertNotSame(a, again);
        assertTrue(TestBackend.settle(() -> findStarting(again.container, notice) != null, 20));
    }
}
