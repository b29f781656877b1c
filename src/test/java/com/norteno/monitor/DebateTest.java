package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DebateTest {
    @After
    public void unpaid() {
        backend.BackendServer.paidUsers = u -> false;
    }

    private static ActivityController<DebateActivity> open(String code) {
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), DebateActivity.class).putExtra("code", code);
        return Robolectric.buildActivity(DebateActivity.class, i).setup();
    }

    static List<TextView> texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    static TextView find(View root, String prefix) {
        for (TextView t : texts(root, new ArrayList<>())) if (t.getText().toString().startsWith(prefix)) return t;
        return null;
    }

    @Test
    public void paidUserSeesTheDebateAndReportsAnAgent() throws Exception {
        String email = TestBackend.signIn(org.robolectric.RuntimeEnvironment.getApplication());
        backend.BackendServer.paidUsers = email::equals;
        DebateActivity a = open("MSFT").get();
        assertTrue(TestBackend.settle(() -> find(a.container, "\nAI debate") != null, 30));
        assertEquals(View.GONE, a.progressBar.getVisibility());
        assertTrue(find(a.container, "MSFT  $").getText().toString().matches("MSFT  \\$\\d+\\.\\d\\d"));
        assertTrue(find(a.container, "\uD83D\uDCCA Rule-based").getText().length() > 0);
        assertTrue(find(a.container, "BULLISH  (score ") != null || find(a.container, "BEARISH  (score ") != null
                || find(a.container, "NEUTRAL  (score ") != null);
        assertTrue(find(a.container, "Latest swing ") != null);
        assertTrue(find(a.container, "Technical Snapshot") != null && find(a.container, "RSI(14)") != null);
        List<TextView> flags = new ArrayList<>();
        for (TextView t : texts(a.container, new ArrayList<>())) if (t.getText().toString().startsWith("⚑ ")) flags.add(t);
        assertEquals(5, flags.size());

        flags.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(a.getString(R.string.pick), ShadowToast.getTextOfLatestToast());
        shadowOf(d).clickOnItem(1);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestBackend.settle(() -> a.getString(R.string.feedback_thanks).equals(ShadowToast.getTextOfLatestToast()), 20));
        Map<String, Object> report = null;
        for (Map<String, Object> r : backend.BackendServer.reports()) if (email.equals(r.get("user"))) report = r;
        assertEquals("ai_debate", report.get("source"));
        assertTrue(report.get("message").toString().startsWith("AI Debate MSFT | Trend Analyst | "));
    }

    @Test
    public void signedOutGetsTheLoginDialogThenLeaves() {
        ActivityController<DebateActivity> c = open("AAPL");
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("return_after_login", false));
        c.pause().resume();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void unpaidUserGetsTheTrialNoticeUpgradeAndReload() throws Exception {
        TestBackend.signIn(org.robolectric.RuntimeEnvironment.getApplication());
        ActivityController<DebateActivity> c = open("AAPL");
        DebateActivity a = c.get();
        String notice = a.getString(R.string.trial_required);
        assertTrue(TestBackend.settle(() -> find(a.container, notice) != null, 20));
        assertEquals(View.GONE, a.progressBar.getVisibility());
        AlertDialog upgrade = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SubscribeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        find(a.container, notice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DebateActivity again = c.get();
        assertNotSame(a, again);
        assertTrue(TestBackend.settle(() -> find(again.container, notice) != null, 20));
    }
}
