/*
 * Tests the stats screen by comparing its summary, top-performers and recent-trades containers
 * against the same backend replies the screen fetched. It also checks that refresh rebuilds the
 * trades list and that the backtest button starts its screen. A second test feeds failed and empty
 * replies straight into the fetch callback to check the error and empty-state texts.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ui.FetchTask;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatsTest extends ScreenTestBase {
    @Test
    public void trackRecordPerformersAndRecentTrades() throws Exception {
        StatsActivity a = open(StatsActivity.class);
        // The test fetches the stats and trades replies itself, so the expected texts follow
        // whatever data the backend returns instead of fixed numbers.
        JSONObject d = get("https://app.backend.example/api/app/history/stats").getJSONObject("data");
        JSONObject t = get("https://app.backend.example/api/app/history/trades?limit=30").getJSONObject("data").getJSONArray("trades").getJSONObject(0);
        // More than one child means rows beyond the "Recent trades" heading exist, so the trades
        // reply has been rendered.
        assertTrue(settle(() -> a.tradesContainer.getChildCount() > 1));
        List<String> summary = texts(a.summaryContainer);
        // Win rate has one decimal and a percent sign, so 62.5 is expected as "62.5%".
        assertEquals(List.of("Track record", "Total trades", String.valueOf(d.getInt("total_trades")),
                "Win rate", String.format("%.1f%%", d.getDouble("win_rate"))), summary.subList(0, 5));
        // The best trade is the code, two spaces and a signed two-decimal percentage placed right
        // after its label, so 12.3 gives "+12.30%".
        assertEquals(d.getJSONObject("best_trade").getString("code") + "  " + String.format("%+.2f%%", d.getJSONObject("best_trade").getDouble("pnl_pct")),
                summary.get(summary.indexOf("Best trade") + 1));
        List<String> top = texts(a.monthlyContainer);
        assertEquals("Top performers", top.get(0));
        // One heading plus three texts per performer, so two performers give 7 texts.
        assertEquals(1 + 3 * d.getJSONArray("top_performers").length(), top.size());
        List<String> trades = texts(a.tradesContainer);
        // The first row after the five headers starts with the ticker, then the buy price and buy
        // date on two lines of one text.
        assertEquals(List.of("Recent trades", "Ticker", "Buy", "Sell", "P&L", "Days", t.getString("code"),
                String.format("$%.2f\n%s", t.getDouble("buy_price"), t.getString("buy_date"))), trades.subList(0, 8));

        // Emptying the container first proves that the refresh rebuilt the rows, not that the old
        // ones stayed.
        a.tradesContainer.removeAllViews();
        a.findViewById(a.idOf("btnRefresh")).performClick();
        assertTrue(settle(() -> texts(a.tradesContainer).equals(trades)));
        a.findViewById(a.idOf("btnBacktest")).performClick();
        assertEquals(BacktestActivity.class.getName(), screen(started(a)));
    }

    @Test
    public void failedRepliesShowLoadFailed() throws Exception {
        StatsActivity a = open(StatsActivity.class);
        assertTrue(settle(() -> a.tradesContainer.getChildCount() > 1));
        // When both replies fail, the summary holds only "Load failed" and the trades container
        // keeps its heading.
        new FetchTask(a, 9).onPostExecute(new String[]{null, "{\"code\":500,\"msg\":\"down\"}"});
        assertEquals(List.of("Load failed"), texts(a.summaryContainer));
        assertEquals(List.of("Recent trades", "Load failed"), texts(a.tradesContainer));
        // Successful but empty lists give the empty-state text: index 1 follows the performers
        // heading, and index 6 follows the trades heading and its five column headers.
        new FetchTask(a, 9).onPostExecute(new String[]{"{\"code\":0,\"data\":{\"top_performers\":[]}}", "{\"code\":0,\"data\":{\"trades\":[]}}"});
        assertEquals("No records yet", texts(a.monthlyContainer).get(1));
        assertEquals("No records yet", texts(a.tradesContainer).get(6));
    }
}
