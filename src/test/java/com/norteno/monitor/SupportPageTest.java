package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SupportPageTest {

    @Test
    public void loadsTheSupportPageAndBackStepsThroughItsHistoryBeforeClosing() throws Exception {
        TestBackend.start();
        SupportActivity a = Robolectric.setupActivity(SupportActivity.class);
        ShadowWebView web = shadowOf(a.webView);
        String url = web.getLastLoadedUrl();
        assertEquals("https://app.example/support/", url);
        // What the WebView shows there: the server's support page.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Support</h1>"));
        }

        // The user followed a link inside the page: back returns to the page before, then closes.
        web.pushEntryToHistory(url);
        web.pushEntryToHistory("https://app.example/m/");
        a.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());

        SupportActivity b = Robolectric.setupActivity(SupportActivity.class);
        b.findViewById(R.id.btnBack).performClick();
        assertTrue(b.isFinishing());
    }
}
