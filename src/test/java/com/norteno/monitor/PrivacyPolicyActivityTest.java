/*
 * Opens the privacy-policy and terms screens and checks how their text entries are styled.
 * sections digs down to the column of entries, and heading finds the first entry that begins with
 * a given text and reports whether its colour is the gold heading colour. Titles and numbered
 * section headings must be gold, and body paragraphs must not.
 */
package com.norteno.monitor;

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

    /**
     * Assumes the content frame holds a scroll view, which holds a linear layout. Any other shape
     * fails the test with a ClassCastException.
     */
    private static LinearLayout sections(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (LinearLayout) ((ScrollView) content.getChildAt(0)).getChildAt(0);
    }

    /** The entry that starts with this text, and whether it is styled as a heading (gold). */
    private static boolean heading(LinearLayout sections, String start) {
        for (int i = 0; i < sections.getChildCount(); i++) {
            // Every child is cast to TextView, so a child that is not a text view fails the test.
            TextView tv = (TextView) sections.getChildAt(i);
            if (tv.getText().toString().startsWith(start)) {
                return tv.getCurrentTextColor() == Color.parseColor("#D4AF37");
            }
        }
        // Reaching here means no entry begins with start, so the test fails instead of returning
        // false.
        throw new AssertionError("no entry " + start);
    }

    @Test
    public void privacyAndTermsShowTheirTextWithGoldHeadings() {
        LinearLayout privacy = sections(Robolectric.setupActivity(PrivacyPolicyActivity.class));
        assertTrue(heading(privacy, "Privacy Policy"));
        assertTrue(heading(privacy, "1. Introduction"));
        // The body paragraph also contains the title words, but it does not begin with them, so
        // the prefix match picks it apart from the title.
        assertFalse(heading(privacy, "This Privacy Policy describes"));

        LinearLayout terms = sections(Robolectric.setupActivity(TermsOfServiceActivity.class));
        assertTrue(heading(terms, "Terms of Service"));
        assertTrue(heading(terms, "3. Not Investment Advice"));
        assertFalse(heading(terms, "These Terms of Service"));
    }
}
