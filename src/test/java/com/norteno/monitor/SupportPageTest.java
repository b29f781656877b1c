/*
 * Tests the support screen's web view: the support page loads on open, the back key steps back
 * through the web history before finishing the screen, and the on-screen back button closes it at
 * once.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SupportPageTest extends ScreenTestBase {
    @Test
    public void loadsTheSupportPageAndBackStepsThroughItsHistoryBeforeClosing() {
        SupportActivity a = open(SupportActivity.class);
        // The shadow records the loaded URLs and the go-back calls for the assertions.
        ShadowWebView web = shadowOf(a.webView);
        String url = web.getLastLoadedUrl();
        assertEquals("https://app.example/support/", url);

        // The user followed a link inside the page: back returns to the page before, then closes.
        web.pushEntryToHistory(url);
        // Two history entries let the web view go back exactly once.
        web.pushEntryToHistory("https://app.example/m/");
        a.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(a.isFinishing());
        // With one entry left there is nowhere to go back to, so back finishes the screen.
        a.onBackPressed();
        assertTrue(a.isFinishing());

        SupportActivity b = open(SupportActivity.class);
        // The on-screen back button finishes at once, without stepping through the web history.
        b.findViewById(R.id.btnBack).performClick();
        assertTrue(b.isFinishing());
    }
}
