/*
 * Drives the assistant screen under Robolectric. One test clicks the first suggestion and checks
 * that the question and a loading bubble appear. It then checks that the answer replaces that
 * bubble in place and refreshes the suggestion row. The other test checks that blank input is
 * ignored and that a request over HTTPS that trusts no certificate ends in an error message. Both
 * tests read the last child of messageContainer, so they depend on each new message being appended
 * at the end.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AiAssistantTest extends ScreenTestBase {
    /**
     * Returns the text of the newest message; the cast assumes the last child of messageContainer
     * is a TextView and that the container is not empty.
     */
    private static String last(AIAssistantActivity a) {
        return ((TextView) a.messageContainer.getChildAt(a.messageContainer.getChildCount() - 1)).getText().toString();
    }

    /**
     * A pending reply is told apart from a finished one by the "loading" tag on the last message
     * view.
     */
    private static boolean answered(AIAssistantActivity a) {
        return !"loading".equals(a.messageContainer.getChildAt(a.messageContainer.getChildCount() - 1).getTag());
    }

    @Test
    public void suggestionAsksAndTheAnswerBringsNewSuggestions() throws Exception {
        AIAssistantActivity a = open(AIAssistantActivity.class);
        assertTrue(last(a).startsWith("Hi, I am Beacon AI Assistant"));
        assertEquals(6, a.suggestionRow.getChildCount());
        ((Button) a.suggestionRow.getChildAt(0)).performClick();
        assertEquals("", a.inputField.getText().toString());
        int n = a.messageContainer.getChildCount();
        assertEquals("Today's Picks", ((TextView) a.messageContainer.getChildAt(n - 2)).getText().toString());
        assertEquals("AI thinking...", last(a));
        assertTrue(TestBackend.settle(() -> answered(a), 30));
        // The child count still equals n, taken before the reply, so the answer replaced the
        // thinking bubble instead of being added after it.
        assertEquals(n, a.messageContainer.getChildCount());
        assertTrue(last(a), last(a).startsWith("Today's picks (six-factor composite of 1.0 or more, "));
        assertEquals(7, a.suggestionRow.getChildCount());
    }

    @Test
    public void emptyInputIsNotSentAndAFailedRequestShowsAnError() throws Exception {
        AIAssistantActivity a = open(AIAssistantActivity.class);
        int n = a.messageContainer.getChildCount();
        a.inputField.setText("  ");
        a.findViewById(a.idOf("btnSend")).performClick();
        assertEquals(n, a.messageContainer.getChildCount());

        // The network fails: no certificate is trusted.
        SSLSocketFactory normal = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext none = SSLContext.getInstance("TLS");
        none.init(null, new TrustManager[0], null);
        // The default socket factory is process-wide, so every HttpsURLConnection opened after
        // this call uses the context that trusts nothing.
        HttpsURLConnection.setDefaultSSLSocketFactory(none.getSocketFactory());
        try {
            a.inputField.setText("AAPL");
            a.findViewById(a.idOf("btnSend")).performClick();
            assertTrue(TestBackend.settle(() -> answered(a), 30));
        } finally {
            // The factory is restored in finally so that a failed assertion cannot leave later
            // tests with a network that rejects every server.
            HttpsURLConnection.setDefaultSSLSocketFactory(normal);
        }
        assertEquals("Network connection failed", last(a));
        // After a failure the row keeps its six starting suggestions, where a successful answer
        // gave seven.
        assertEquals(6, a.suggestionRow.getChildCount());
    }
}
