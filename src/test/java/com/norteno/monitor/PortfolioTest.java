/*
 * Robolectric tests for the risk view of the paper portfolio. Signed in, the container's flattened
 * texts are checked by position against the risk reply: title and total value, then the risk line,
 * the alerts, the metrics, one block per position and a closing disclaimer. Signed out, the only
 * text is a log-in message.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortfolioTest extends ScreenTestBase {
    @Test
    public void signedInShowsHeaderRiskCardsPositionsAndDisclaimer() throws Exception {
        TestBackend.signIn(app());
        JSONObject d = get("https://app.backend.example/api/app/portfolio/risk").getJSONObject("data");
        PortfolioActivity a = open(PortfolioActivity.class);
        // Waiting for the spinner to hide and for more than one child separates the loaded view
        // from a single message.
        assertTrue(settle(() -> a.progressBar.getVisibility() == View.GONE && a.container.getChildCount() > 1));
        List<String> shown = texts(a.container);
        assertEquals(List.of("Paper Trading Portfolio", String.format("$%,.2f", d.getDouble("total_value"))), shown.subList(0, 2));
        // Later positions are counted from the risk heading, so the checks keep working if the
        // part above it changes.
        int risk = shown.indexOf("Risk Assessment");
        assertEquals(String.format("Risk Level: %s  (est. annual vol %.0f%%)", d.getString("risk_level"), d.getDouble("portfolio_volatility_annual")),
                shown.get(risk + 1));
        JSONArray alerts = d.getJSONArray("alerts");
        for (int i = 0; i < alerts.length(); i++) assertEquals(alerts.getString(i), shown.get(risk + 2 + i));
        assertEquals("Portfolio Metrics", shown.get(risk + 2 + alerts.length()));
        // Metrics follow right after the alerts, so each later index shifts by the alert count;
        // with 2 alerts, "Positions" sits at risk + 5.
        assertEquals(List.of("Positions", String.valueOf(d.getInt("open_positions"))), shown.subList(risk + 3 + alerts.length(), risk + 5 + alerts.length()));
        JSONArray positions = d.getJSONArray("positions");
        int open = shown.indexOf("Open Positions");
        for (int i = 0; i < positions.length(); i++) {
            JSONObject p = positions.getJSONObject(i);
            // Each position takes three texts, and the first is its code and share count.
            assertEquals(p.getString("code") + "  " + p.getInt("shares") + " shares", shown.get(open + 1 + 3 * i));
        }
        assertEquals("\nPaper trading only. Not investment advice.", shown.get(shown.size() - 1));
        // The size check puts the disclaimer right after the last position block, so no other text
        // follows the list.
        assertEquals(open + 2 + 3 * positions.length(), shown.size());
    }

    @Test
    public void signedOutShowsTheLogInMessage() throws Exception {
        PortfolioActivity a = open(PortfolioActivity.class);
        // Signed out, the container holds only the log-in message.
        assertTrue(settle(() -> a.container.getChildCount() > 0));
        assertEquals(List.of("Log in to view portfolio"), texts(a.container));
    }
}
