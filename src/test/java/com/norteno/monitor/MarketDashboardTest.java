/*
 * Robolectric tests for the market overview screen. The first test compares each label with the
 * overview reply read separately through get() and checks that a refresh redraws the bar row
 * without adding to it. The second test feeds failing replies straight into the fetch task, so no
 * network call is involved.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.LinearLayout;
import app.ui.FetchTask;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketDashboardTest extends ScreenTestBase {
    @Test
    public void dashboardShowsTheScanAndRefreshRedrawsIt() throws Exception {
        MarketActivity a = open(MarketActivity.class);
        JSONObject d = get("https://app.backend.example/api/market/overview").getJSONObject("data");
        // The update time is compared with the reply, so the wait ends only when this reply has
        // been drawn.
        assertTrue(settle(() -> a.updateTime.getText().toString().equals("Updated: " + d.optString("update_time"))));
        assertEquals("Scan status: " + d.getString("scan_status"), a.scanStatus.getText().toString());
        // The scan count is checked against a fixed 8 rather than a reply field.
        assertEquals("Scan: 8 stocks", a.totalScanned.getText().toString());
        assertEquals("Candidates: " + d.getInt("candidate_count") + " stocks", a.candidateCount.getText().toString());
        assertEquals("Position limit: " + d.getInt("position_limit") + "%", a.positionLimit.getText().toString());
        assertEquals(String.format("5-day change: %.2f%%", d.getDouble("market_pct_5d")), a.pct5d.getText().toString());
        // A 20-day change of zero or more is green and a negative one is red.
        assertEquals(d.getDouble("market_pct_20d") >= 0 ? Color.GREEN : Color.RED, a.pct20d.getCurrentTextColor());
        assertTrue(a.signalDistribution.getText().toString().matches("Signal distribution: \\d signals=\\d stocks(, \\d signals=\\d stocks)*"));
        assertEquals("Hot sectors: " + d.getJSONArray("hot_sectors").getJSONObject(0).getString("name"),
                a.hotSectors.getText().toString().split(",")[0]);
        // The percentage labels share a parent row. Its child count of 4 is checked again after
        // the refresh, which shows the redraw replaces the bars instead of appending more.
        LinearLayout bars = (LinearLayout) a.pct5d.getParent();
        assertEquals(4, bars.getChildCount());

        // Clearing the time gives settle() a condition that only the refreshed reply can meet.
        a.updateTime.setText("");
        a.refreshButton.performClick();
        assertEquals("Loading market data…", a.scanStatus.getText().toString());
        assertTrue(settle(() -> a.updateTime.length() > 0));
        assertEquals("one pair of bars after a refresh", 4, bars.getChildCount());
    }

    @Test
    public void anErrorReplyShowsTheErrorText() throws Exception {
        MarketActivity a = open(MarketActivity.class);
        assertTrue(settle(() -> a.updateTime.length() > 0));
        // A null reply, an error code with a message, and an empty data object all end in the same
        // failure text in the status label and the same toast.
        for (JSONObject reply : new JSONObject[]{null, new JSONObject("{\"code\":500,\"msg\":\"down\"}"), new JSONObject("{\"data\":{}}")}) {
            a.scanStatus.setText("");
            new FetchTask(a, 4).onPostExecute(reply);
            assertEquals("Market data could not be loaded", a.scanStatus.getText().toString());
            assertEquals("Market data could not be loaded", ShadowToast.getTextOfLatestToast());
        }
    }
}
