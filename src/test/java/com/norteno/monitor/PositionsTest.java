package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ui.DelayedPostTask;
import app.ui.FetchTask;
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
        assertTrue(settle(() -> a.containerPosSummary.getChildCount() == 2));
        assertEquals(d.getString("updated"), a.tvPosUpdated.getText().toString());
        JSONArray positions = d.getJSONArray("positions");
        List<String> detail = texts(a.containerPosDetail);
        double cost = 0, value = 0;
        for (int i = 0; i < positions.length(); i++) {
            JSONObject p = positions.getJSONObject(i);
            JSONObject q = get("https://app.quotes.example/api/app/quotes?codes=" + p.getString("code")).getJSONObject("data").getJSONArray("quotes").getJSONObject(0);
            double price = q.getDouble("price"), stop = p.getDouble("risk_reference");
            int shares = p.getInt("shares");
            cost += p.getDouble("avg_cost") * shares;
            value += price * shares;
            assertEquals(p.getString("name") + " (" + p.getString("code") + ")", detail.get(2 * i));
            String block = detail.get(2 * i + 1);
            assertTrue(block, block.contains("Current: " + PositionActivity.formatNumber(price) + "\n"));
            assertTrue(block, block.contains(String.format("P&L: %s (%.2f%%)", PositionActivity.formatNumber((price - p.getDouble("avg_cost")) * shares),
                    (price / p.getDouble("avg_cost") - 1) * 100)));
            assertTrue(block, block.contains(String.format("Stop distance: %.2f%%", (price - stop) / price * 100)));
        }
        assertEquals("Total assets", texts(a.containerPosSummary).get(0));
        assertTrue(texts(a.containerPosSummary).get(1).startsWith(PositionActivity.formatNumber(d.getDouble("total_assets")) + "\n"
                + "Today's P&L: " + PositionActivity.formatNumber(value - cost)));
    }

    @Test
    public void refreshAndTheTimerLoadAgain() throws Exception {
        PositionActivity a = open(PositionActivity.class);
        assertTrue(settle(() -> a.containerPosSummary.getChildCount() == 2));
        List<String> first = texts(a.containerPosDetail);
        a.containerPosDetail.removeAllViews();
        a.btnPosRefresh.performClick();
        assertTrue("refresh loads again", settle(() -> texts(a.containerPosDetail).equals(first)));
        a.containerPosDetail.removeAllViews();
        new DelayedPostTask(a, 3).run();
        assertTrue("the timer tick loads again", settle(() -> texts(a.containerPosDetail).equals(first)));

        new FetchTask(a, 8).onPostExecute(null);
        assertEquals(List.of("Load failed"), texts(a.containerPosSummary));
        assertEquals(0, a.containerPosDetail.getChildCount());
    }
}
