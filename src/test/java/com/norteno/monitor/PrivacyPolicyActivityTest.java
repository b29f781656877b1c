package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {
    @Test
    public void showsThePolicyText() {
        PrivacyPolicyActivity activity = Robolectric.setupActivity(PrivacyPolicyActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        LinearLayout sections = (LinearLayout) ((ScrollView) content.getChildAt(0)).getChildAt(0);
        assertEquals("Privacy Policy", ((TextView) sections.getChildAt(0)).getText().toString().trim());
        assertTrue(sections.getChildCount() > 10);
    }
}
