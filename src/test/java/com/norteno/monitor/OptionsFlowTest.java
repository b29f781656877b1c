/*
 * Robolectric tests for the options flow screen. The first test compares the mood line, the update
 * line and each card with the flow reply, then follows a card's debate button and the card itself.
 * The second test sends replies straight to the fetch task to reach the empty, failure and
 * no-expiry cases, and it checks formatVolume with fixed numbers.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import app.ui.FetchTask;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsFlowTest extends ScreenTestBase {
    @Test
    public void moodAndFlowCardsWithDebate() throws Exception {
        OptionsFlowActivity a = open(OptionsFlowActivity.class);
        JSONObject data = get("https://app.backend.example/api/app/options/flow").getJSONObject("data");
        assertTrue(settle(() -> a.optionsList.getChildCount() > 0));
        JSONObject s = data.getJSONObject("summary");
        // The mood line shows a bias word, the put/call ratio to two places, and both volumes in
        // short form.
        assertEquals(String.format("GREED BIAS   Put/Call Vol %.2f   Calls %s · Puts %s", s.getDouble("put_call_ratio"),
                OptionsFlowActivity.formatVolume(s.getLong("call_volume")), OptionsFlowActivity.formatVolume(s.getLong("put_volume"))),
                a.moodView.getText().toString());
        // Only the time part of the reply's timestamp is shown, followed by two delay notes.
        assertEquals("Updated 16:00:00 (delayed) · 15min delayed quotes", a.updateView.getText().toString());
        // There is one card per flow, and the empty text is hidden once cards exist.
        assertEquals(data.getJSONArray("flows").length(), a.optionsList.getChildCount());
        JSONObject flow = data.getJSONArray("flows").getJSONObject(0);
        View card = a.optionsList.getChildAt(0);
        List<String> shown = texts(card);
        assertEquals(flow.getString("symbol"), shown.get(0));
        assertTrue(shown.contains("Vol " + OptionsFlowActivity.formatVolume(flow.getLong("volume"))));
        assertEquals(View.GONE, a.emptyView.getVisibility());

        // The card's debate button opens debate with the card's symbol; a click on the card itself
        // opens stock detail.
        find(card, "🤖 Debate").performClick();
        Intent debate = started(a);
        assertEquals(DebateActivity.class.getName(), screen(debate));
        assertEquals(flow.getString("symbol"), debate.getStringExtra("code"));
        card.performClick();
        assertEquals(StockDetailActivity.class.getName(), screen(started(a)));
    }

    @Test
    public void noFlowsOrNoReplyShowTheEmptyTextAndAFlowNeedsNoExpiry() throws Exception {
        OptionsFlowActivity a = open(OptionsFlowActivity.class);
        assertTrue(settle(() -> a.optionsList.getChildCount() > 0));
        // An empty flows list removes every card and shows the no-flows text, and a null reply
        // shows the failure text.
        new FetchTask(a, 6).onPostExecute(new JSONObject("{\"updated_at\":\"2025-06-13 16:00:00\",\"flows\":[]}"));
        assertEquals(0, a.optionsList.getChildCount());
        assertEquals("No unusual flows right now.", a.emptyView.getText().toString());
        new FetchTask(a, 6).onPostExecute(null);
        assertEquals("Failed to load. Check network and pull to refresh.", a.emptyView.getText().toString());
        // A flow with only a symbol, a side and days to expiry still gets a card, and its days
        // appear as "(3d)".
        new FetchTask(a, 6).onPostExecute(new JSONObject("{\"flows\":[{\"symbol\":\"AAPL\",\"cp\":\"CALL\",\"dte\":3}]}"));
        assertTrue("a flow without an expiry still gets its card", texts(a.optionsList).contains("   (3d)"));
        // Millions keep one decimal, 1234567 giving 1.2M. Thousands round to a whole number when
        // large (45600 gives 46K) but keep one decimal for 1500 (1.5K). Values under 1000 stay as
        // plain numbers, so 999 stays 999.
        assertEquals(List.of("1.2M", "46K", "1.5K", "999"), List.of(OptionsFlowActivity.formatVolume(1234567),
                OptionsFlowActivity.formatVolume(45600), OptionsFlowActivity.formatVolume(1500), OptionsFlowActivity.formatVolume(999)));
    }
}
