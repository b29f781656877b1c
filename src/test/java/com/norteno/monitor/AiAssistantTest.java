package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AiAssistantTest {
    private static String last(AIAssistantActivity a) {
        return ((TextView) a.messageContainer.getChildAt(a.messageContainer.getChildCount() - 1)).getText().toString();
    }

    private static boolean answered(AIAssistantActivity a) {
        return !"loading".equals(a.messageContainer.getChildAt(a.messageContainer.getChildCount() - 1).getTag());
    }

    @Test
    public void suggestionAsksAndTheAnswerBringsNewSuggestions() throws Exception {
        TestBackend.start();
        AIAssistantActivity a = Robolectric.setupActivity(AIAssistantActivity.class);
        assertTrue(last(a).startsWith("Hi, I am Beacon AI Assistant"));
        assertEquals(6, a.suggestionRow.getChildCount());
        ((Button) a.suggestionRow.getChildAt(0)).performClick();
        assertEquals("", a.inputField.getText().toString());
        int n = a.messageContainer.getChildCount();
        assertEquals("Today's Picks", ((TextView) a.messageContainer.getChildAt(n - 2)).getText().toString());
        assertEquals("AI thinking...", last(a));
        assertTrue(TestBackend.settle(() -> answered(a), 30));
        assertEquals(n, a.messageContainer.getChildCount());
        assertTrue(last(a), last(a).startsWith("Today's picks (six-factor composite of 1.0 or more, "));
        assertEquals(7, a.suggestionRow.getChildCount());
        assertEquals("Trading Stats", ((Button) a.suggestionRow.getChildAt(5)).getText().toString());
        assertTrue(((Button) a.suggestionRow.getChildAt(6)).getText().toString().matches("[A-Z]+"));
    }

    @Test
    public void emptyInputIsNotSentAndAFailedRequestShowsAnError() throws Exception {
        TestBackend.start();
        AIAssistantActivity a = Robolectric.setupActivity(AIAssistantActivity.class);
        int n = a.messageContainer.getChildCount();
        a.inputField.setText("  ");
        a.findViewById(a.idOf("btnSend")).performClick();
        assertEquals(n, a.messageContainer.getChildCount());

        // The network fails: no certificate is trusted.
        SSLSocketFactory normal = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext none = SSLContext.getInstance("TLS");
        none.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String s) {
            }

            public void checkServerTrusted(X509Certificate[] c, String s) throws java.security.cert.CertificateException {
                throw new java.security.cert.CertificateException("untrusted");
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(none.getSocketFactory());
        try {
            a.inputField.setText("AAPL");
            a.findViewById(a.idOf("btnSend")).performClick();
            assertTrue(TestBackend.settle(() -> answered(a), 30));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(normal);
        }
        assertEquals("Network connection failed", last(a));
        assertEquals(6, a.suggestionRow.getChildCount());
    }
}
