/*
 * Robolectric tests for the index detail screen: each opens it with a symbol and a name, reads the
 * same backend replies the screen fetches through get(), and polls with settle() until the
 * separate asynchronous loads have filled the views. The chart is driven through its JavaScript
 * bridge, and the shadowed web view keeps the scripts it is given in a static list that call() and
 * mark() search. Row and news clicks are checked through the intent the activity starts next.
 */
package com.norteno.monitor;

import static com.norteno.monitor.ChartTest.args;
import static com.norteno.monitor.ChartTest.bars;
import static com.norteno.monitor.ChartTest.call;
import static com.norteno.monitor.ChartTest.mark;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.ui.ChartBridge;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChartTest.RecordingWebView.class)
public class IndexDetailTest extends ScreenTestBase {
    @Before
    public void clear() {
        // The recorded scripts are static and outlive a test, so they are emptied first; otherwise
        // call("loadData(", 0) could match a script from an earlier test.
        ChartTest.RecordingWebView.scripts.clear();
    }

    /** The codes of the constituent rows (each row: a code/name column and a price/change column). */
    static List<String> codes(IndexDetailActivity a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.constituentsLayout.getChildCount(); i++) {
            View v = a.constituentsLayout.getChildAt(i);
            if (v.isClickable()) out.add(((TextView) ((LinearLayout) ((LinearLayout) v).getChildAt(0)).getChildAt(0)).getText().toString());
        }
        return out;
    }

    @Test
    public void indexPageShowsPriceChartConstituentsAndNews() throws Exception {
        IndexDetailActivity a = open(IndexDetailActivity.class, "symbol", "^GSPC", "name", "S&P 500");
        JSONObject quote = get("https://app.example/api/app/indices").getJSONObject("data")
                .getJSONArray("indices").getJSONObject(0);
        assertEquals("^GSPC", quote.getString("code"));
        JSONArray members = get("https://app.example/api/app/index_constituents?symbol=%5EGSPC")
                .getJSONObject("data").getJSONArray("constituents");
        // Price, constituents and news arrive separately, so the wait lasts until every
        // constituent has a row, news has at least one child and the price has left its "--"
        // placeholder.
        assertTrue(settle(() -> codes(a).size() == members.length() && a.newsLayout.getChildCount() > 0
                && !a.priceView.getText().toString().equals("--")));
        // The price uses the default locale, but the change uses Locale.US with a forced sign:
        // 1.234 becomes "+1.23%".
        assertEquals(String.format("%.2f", quote.getDouble("price")), a.priceView.getText().toString());
        assertEquals(String.format(Locale.US, "%+.2f%%", quote.getDouble("change_pct")), a.changeView.getText().toString());
        assertEquals(members.getJSONObject(0).getString("code"), codes(a).get(0));

        ((ChartBridge) shadowOf(a.chartView).getJavascriptInterface("AndroidChart")).onChartReady();
        String daily = call("loadData(", 0);
        // Arguments 1 and 2 of the daily call are the period value and the symbol, and the call
        // carries 180 bars.
        assertEquals(List.of("240", "^GSPC"), args(daily).subList(1, 3));
        assertEquals(180, bars(daily).length());
        // mark() records the current script position, so the next lookup sees only the call made
        // after the period click.
        int m = mark();
        find(a, a.getString(R.string.index_period_intraday)).performClick();
        assertEquals("5", args(call("loadData(", m)).get(1));
        // The selected period button takes this text color.
        assertEquals(0xFFD4AF37, ((TextView) find(a, a.getString(R.string.index_period_intraday))).getCurrentTextColor());

        a.constituentsLayout.getChildAt(0).performClick();
        Intent detail = started(a);
        assertEquals(StockDetailActivity.class.getName(), screen(detail));
        // A constituent row opens stock detail with the row's code and the market set to us.
        assertEquals(List.of(codes(a).get(0), "us"), List.of(detail.getStringExtra("code"), detail.getStringExtra("market")));

        a.newsLayout.getChildAt(0).performClick();
        assertEquals(NewsDetailActivity.class.getName(), screen(started(a)));
    }

    @Test
    public void volatilityIndexHasNoConstituents() throws Exception {
        IndexDetailActivity a = open(IndexDetailActivity.class, "symbol", "^VIX", "name", "VIX");
        // For this symbol the constituents area holds one message TextView instead of clickable
        // rows.
        assertTrue(settle(() -> a.constituentsLayout.getChildCount() > 0));
        assertEquals("This is a volatility index with no constituent stocks.",
                ((TextView) a.constituentsLayout.getChildAt(0)).getText().toString());
    }
}
