/*
 * Robolectric tests for the first-run screen. The start button is enabled only after both check
 * boxes are ticked. Starting saves a completed flag and a time in the onboarding preferences,
 * opens home and finishes the screen. The two links in the terms text open the legal pages, and a
 * saved flag skips straight to home.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.ui.LinkSpan;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest extends ScreenTestBase {
    private static SharedPreferences prefs() {
        // This is the same preference file the screen writes; Robolectric resets app state between
        // tests, so each test begins as a first run.
        return app().getSharedPreferences("onboarding", Context.MODE_PRIVATE);
    }

    @Test
    public void firstRunAgreesBothAndOpensHome() {
        OnboardingActivity a = Robolectric.setupActivity(OnboardingActivity.class);
        LinearLayout features = a.findViewById(R.id.containerFeatures);
        // The features container holds four rows.
        assertEquals(4, features.getChildCount());
        assertEquals(a.getString(R.string.compliance_disclaimer), ((TextView) a.findViewById(R.id.txtCompliance)).getText().toString());
        assertFalse(a.startButton.isEnabled());

        // Ticking only the first box leaves start disabled.
        a.agreeCheckBox.performClick();
        assertFalse(a.startButton.isEnabled());
        a.termsCheckBox.performClick();
        assertTrue(a.startButton.isEnabled());

        a.startButton.performClick();
        assertTrue(prefs().getBoolean("completed", false));
        // The completion time is stored as a positive long next to the flag.
        assertTrue(prefs().getLong("completed_time", 0) > 0);
        assertEquals(MainActivity.class.getName(), screen(started(a)));
        assertTrue(a.isFinishing());
    }

    @Test
    public void termsLinksOpenTheLegalPages() {
        OnboardingActivity a = Robolectric.setupActivity(OnboardingActivity.class);
        Spanned text = (Spanned) a.termsCheckBox.getText();
        LinkSpan[] links = text.getSpans(0, text.length(), LinkSpan.class);
        // The test expects the two link spans in this order: the first covers the terms label and
        // the second the privacy label.
        assertEquals(2, links.length);
        Class<?>[] opens = {TermsOfServiceActivity.class, PrivacyPolicyActivity.class};
        String[] labels = {a.getString(R.string.terms_of_use), a.getString(R.string.privacy_policy)};
        for (int i = 0; i < 2; i++) {
            assertEquals(labels[i], text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString());
            // The span's onClick is called directly, the same handler a tap on the link text would
            // run.
            links[i].onClick(a.termsCheckBox);
            assertEquals(opens[i].getName(), screen(started(a)));
        }
    }

    @Test
    public void laterRunGoesStraightHome() {
        // commit() writes synchronously, so the flag is in place before the activity reads it.
        prefs().edit().putBoolean("completed", true).commit();
        OnboardingActivity a = Robolectric.setupActivity(OnboardingActivity.class);
        assertEquals(MainActivity.class.getName(), screen(started(a)));
        assertTrue(a.isFinishing());
    }
}
