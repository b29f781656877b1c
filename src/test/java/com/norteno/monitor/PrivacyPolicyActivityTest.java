package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The legal pages: Privacy Policy and Terms of Service. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {

    private static LinearLayout sections(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (LinearLayout) ((ScrollView) content.getChildAt(0)).getChildAt(0);
    }

    /** The entry that starts with this text, and whether it is styled as a heading (gold). */
    private static boolean heading(LinearLayout sections, String start) {
        for (int i = 0; i < sections.getChildCount(); i++) {
            TextView tv = (TextView) sections.getChildAt(i);
            if (tv.getText().toString().startsWith(start)) {
                return tv.getCurrentTextColor() == Color.parseColor("#D4AF37");
            }
        }
        throw new AssertionError("no entry " + start);
    }

    @Test
    public void showsThePolicyText() {
        LinearLayout sections = sections(Robolectric.setupActivity(PrivacyPolicyActivity.class));
        assertEquals("Privacy Policy", ((TextView) sections.getChildAt(0)).getText().toString().trim());
        assertTrue(sections.getChildCount() > 10);
        assertTrue(heading(sections, "Privacy Policy"));
        assertTrue(heading(sections, "1. Introduction"));
        assertTrue(heading(sections, "2.1 Information Automatically Collected"));
        assertFalse(heading(sections, "This Privacy Policy describes"));
        assertFalse(heading(sections, "We may update this Privacy Policy"));
    }

    @Test
    public void showsTheTermsText() {
        LinearLayout sections = sections(Robolectric.setupActivity(TermsOfServiceActivity.class));
        assertEquals("Terms of Service", ((TextView) sections.getChildAt(0)).getText().toString().trim());
        assertTrue(heading(sections, "Terms of Service"));
        assertTrue(heading(sections, "3. Not Investment Advice"));
        assertFalse(heading(sections, "These Terms of Service"));
    }
}
