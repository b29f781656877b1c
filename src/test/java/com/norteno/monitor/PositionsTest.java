/*
 * Robolectric tests for the positions screen. The first test recomputes each position's values
 * from the portfolio reply and that position's own quote reply, then compares them with the detail
 * blocks and the summary totals. The second test reloads through the refresh button and through
 * one timer tick. It also drives the fetch and load tasks by hand for a failed reply and for a
 * position without a quote.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ui.DelayedPostTask;
import app.ui.FetchTask;
import app.ui.PositionLoadTask;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PositionsTest extends ScreenTestBase {
    @Test
    public void summaryAndOneBlockPerPositionWithItsQuote() throws Exception {
        PositionActivity a = open(PositionActivity.class);
        JSONObject d = get("https://app.backend.example/api/app/portfolio").getJSONObject("data");
        // The summary is complete when it holds its label and its value text.
        assertTrue(settle(() -> a.containerPosSummary.getChildCount() == 2));
        assertEquals(d.getString("updated"), a.tvPosUpdated.getText().toString());
        JSONArray positions = d.getJSONArray("positions");
        List<String> detail = texts(a.containerPosDetail);
        double cost = 0, value = 0;
        // Cost and market value are summed over every position, because the summary's P&L must
        // equal value minus cost.
        for (int i = 0; i < positions.length(); i++) {
            JSONObject p = positions.getJSONObject(i);
            JSONObject q = get("https://app.quotes.example/api/app/quotes?codes=" + p.getString("code")).getJSONObject("data").getJSONArray("quotes").getJSONObject(0);
            double price = q.getDouble("price"), stop = p.getDouble("risk_reference");
            int shares = p.getInt("shares");
            cost += p.getDouble("avg_cost") * shares;
            value += price * shares;
            assertEquals(p.getString("name") + " (" + p.getString("code") + ")", detail.get(2 * i));
            String block = detail.get(2 * i + 1);
            // Each block is one multi-line text, so the checks look for fragments inside it.
            assertTrue(block, block.contains("Current: " + PositionActivity.formatNumber(price) + "\n"));
            assertTrue(block, block.contains(String.format("P&L: %s (%.2f%%)", PositionActivity.formatNumber((price - p.getDouble("avg_cost")) * shares),
                    (price / p.getDouble("avg_cost") - 1) * 100)));
            // Stop distance is the price minus the risk reference, as a percent of the price: a
            // price of 200 with a reference of 180 gives 10.00%.
            assertTrue(block, block.contains(String.format("Stop distance: %.2f%%", (price - stop) / price * 100)));
        }
        assertEquals("Total assets", texts(a.containerPosSummary).get(0));
        assertTrue(texts(a.containerPosSummary).get(1).startsWith(PositionActivity.formatNumber(d.getDouble("total_assets")) + "\n"
                + "Today's P&L: " + PositionActivity.formatNumber(value - cost)));
    }

    @Test
    public void refreshAndTheTimerLoadAgainAndFailuresShowNoLoss() throws Exception {
        PositionActivity a = open(PositionActivity.class);
        assertTrue(settle(() -> a.containerPosSummary.getChildCount() == 2));
        List<String> first = texts(a.containerPosDetail);
        // Clearing the rows first means the wait can pass only after a new load has drawn the same
        // rows again.
        a.containerPosDetail.removeAllViews();
        a.btnPosRefresh.performClick();
        assertTrue("refresh loads again", settle(() -> texts(a.containerPosDetail).equals(first)));
        a.containerPosDetail.removeAllViews();
        // Running the delayed task directly acts as one timer tick.
        new DelayedPostTask(a, 3).run();
        assertTrue("the timer tick loads again", settle(() -> texts(a.containerPosDetail).equals(first)));

        // A null reply replaces the summary with one failure text and leaves no detail rows.
        new FetchTask(a, 8).onPostExecute(null);
        assertEquals(List.of("Load failed"), texts(a.containerPosSummary));
        assertEquals(0, a.containerPosDetail.getChildCount());

        // A position whose quote fails (ZZZZ has none) shows no P&L and counts in neither total.
        a.containerPosSummary.removeAllViews();
        PositionLoadTask task = new PositionLoadTask(a, "{\"code\":0,\"data\":{\"positions\":[{\"code\":\"AAPL\",\"shares\":10,"
                + "\"avg_cost\":100},{\"code\":\"ZZZZ\",\"shares\":10,\"avg_cost\":50}]}}");
        // doInBackground fetches a quote for each code. onPostExecute gets null, yet rows still
        // appear, so the task keeps its result itself.
        task.doInBackground(new String[0]);
        task.onPostExecute(null);
        double price = get("https://app.quotes.example/api/app/quotes?codes=AAPL").getJSONObject("data").getJSONArray("quotes").getJSONObject(0).getDouble("price");
        // Text 3 is the second position's block; with no quote its P&L is zero. The totals count
        // only the priced position: at a price of 150, that is (150 - 100) * 10 = 500 and 50.00%.
        assertTrue(texts(a.containerPosDetail).get(3).contains("P&L: 0 (0.00%)"));
        assertTrue(texts(a.containerPosSummary).get(1).contains(String.format("Today's P&L: %s (%.2f%%)",
                PositionActivity.formatNumber((price - 100) * 10), (price / 100 - 1) * 100)));
    }
}
