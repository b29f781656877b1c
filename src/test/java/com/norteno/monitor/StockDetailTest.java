/*
 * Tests the stock detail screen for signed-in users, with expected values read from the backend so
 * they follow its data. For an unpaid user, a screener candidate is built from its entry, while
 * another stock shows a member-locked page whose price a timer tick refreshes. A paid user sees
 * the technicals, trade plan, risk and catalyst cards, and a warnings card where a section is
 * missing. An other-market page keeps its radar locked until the entitlement is fetched, and a
 * symbol without stock data shows a no-data message instead of a load failure.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import app.ui.AppUtils;
import app.ui.DelayedPostTask;
import app.ui.RadarChartView;
import app.ui.ScoreHistoryView;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StockDetailTest extends ScreenTestBase {
    @Test
    public void candidateStockIsBuiltFromItsEntryForAnUnpaidUser() throws Exception {
        TestBackend.signIn(app());
        // The first screener candidate supplies the code, name, price and score that the detail
        // page should reuse.
        JSONObject c = get("https://app.stockmonitor.example/api/app/candidates").getJSONObject("data")
                .getJSONArray("candidates").getJSONObject(0);
        String code = c.getString("code");
        StockDetailActivity a = detail(code, "us");
        // The "Key Stats" heading is awaited as the sign that the page has rendered.
        assertTrue(settle(() -> find(a, "Key Stats") != null));

        assertNotNull(find(a, c.getString("name") + "(" + code + ")"));
        // Locale.US fixes the decimal point, so 187.5 is expected as "187.50" on any device
        // locale.
        assertEquals(String.format(Locale.US, "%.2f", c.getDouble("price")), a.subtitleText.getText().toString());
        assertNotNull(find(a, String.format(Locale.US, "%.1f", c.getDouble("score"))));
        assertNotNull(find(a, "Set Price Alert"));
        // No retry text and no radar lock appear, so the candidate path fills the page without the
        // member-locked view.
        assertNull(find(a, a.getString(R.string.detail_retry)));
        assertNull(find(a, "🔒 Technical Radar — Upgrade to Pro to unlock"));
        // The risk percent is negated for display, so a risk_reference of 150 with a
        // risk_reference_pct of 7.5 is expected as "$150.00 (-7.5%)".
        assertEquals(List.of("Risk Reference", String.format("$%.2f (%.1f%%)", c.getDouble("risk_reference"), -c.getDouble("risk_reference_pct"))),
                texts((View) find(a, "Risk Reference").getParent()));
        // Position reference is a fraction shown as a whole percent, so 0.25 becomes "25%".
        assertEquals(List.of("Position Reference", String.format("%.0f%%", c.getDouble("position_reference") * 100)),
                texts((View) find(a, "Position Reference").getParent()));
    }

    @Test
    public void unpaidDetailIsMemberLockedAndTheTimerTickRefreshesItsPrice() throws Exception {
        TestBackend.signIn(app());
        StockDetailActivity a = detail("AAPL", "us");
        assertTrue(settle(() -> find(a, "Latest News") != null && find(a, "Key Stats") != null));
        // An unpaid page that is not a candidate shows the retry text and no trade plan, and its
        // subtitle stays at the "--" placeholder until a quote arrives.
        assertNotNull(find(a, a.getString(R.string.detail_retry)));
        assertNull(find(a, a.getString(R.string.detail_trade_plan)));
        assertEquals("--", a.subtitleText.getText().toString());

        // Runs the delayed task directly instead of waiting for the timer; its run is expected to
        // fetch a quote and fill the subtitle and header.
        new DelayedPostTask(a, 4).run();
        assertTrue(settle(() -> !a.subtitleText.getText().toString().equals("--")));
        JSONObject q = get("https://app.quotes.example/api/app/quotes?codes=AAPL").getJSONObject("data")
                .getJSONArray("quotes").getJSONObject(0);
        assertEquals(String.format(Locale.US, "%.2f", q.getDouble("price")), a.subtitleText.getText().toString());
        // The header has two leading spaces and a signed change, so 1.234 gives "  +1.23%".
        assertEquals(String.format(Locale.US, "  %+.2f%%", q.getDouble("change_pct")), a.headerText.getText().toString());
    }

    @Test
    public void paidDetailShowsTechnicalsTradePlanRisksAndCatalystsAndWarnsOfAMissingSection() throws Exception {
        String user = TestBackend.signIn(app());
        // The predicate makes the backend treat only the e-mail just registered as paid.
        backend.BackendServer.paidUsers = user::equals;
        StockDetailActivity a = detail("AAPL", "us");
        assertTrue(settle(() -> find(a, "Latest News") != null && find(a, "Key Stats") != null));
        // Each paid section title is looked up by string resource, and the title serves as the
        // failure message.
        for (int id : new int[]{R.string.detail_technicals, R.string.detail_trade_plan, R.string.detail_risks,
                R.string.detail_catalysts}) {
            assertNotNull(a.getString(id), find(a, a.getString(id)));
        }
        // When every section loads, neither the technicals warning nor the retry text appears.
        assertNull(find(a, a.getString(R.string.warning_technicals_card_failed)));
        assertNull(find(a, a.getString(R.string.detail_retry)));

        // MSFT has no risk today: its risk card gives way to the warnings card.
        StockDetailActivity b = detail("MSFT", "us");
        assertNotNull(find(b, b.getString(R.string.warning_risk_card_failed)));
        assertNull(find(b, b.getString(R.string.detail_risks)));
        // Sections after the missing one still render, so one failed card does not stop the rest
        // of the page.
        assertNotNull(find(b, b.getString(R.string.detail_catalysts)));
    }

    @Test
    public void otherMarketPageKeepsTheRadarLockedUntilPaidAndDrawsScoreHistory() throws Exception {
        String user = TestBackend.signIn(app());
        backend.BackendServer.paidUsers = user::equals;
        // On this market the score history is drawn even for a paid user, while the radar stays
        // locked until the entitlement is stored locally.
        StockDetailActivity a = detail("XOM", "cn");
        assertTrue(settle(() -> findKind(a.contentContainer, ScoreHistoryView.class) != null));
        JSONArray points = get("https://app.stockwatch.example/api/app/stocks/XOM/score-history")
                .getJSONObject("data").getJSONArray("points");
        // One score is drawn per point in the backend's score history.
        assertEquals(points.length(), findKind(a.contentContainer, ScoreHistoryView.class).scores.size());
        assertNull(findKind(a.contentContainer, RadarChartView.class));
        // The lock text is clickable and leads to the subscription screen.
        click(a, "🔒 Technical Radar — Upgrade to Pro to unlock");
        assertEquals(SubscribeActivity.class.getName(), screen(started(a)));

        // This stores the paid entitlement in the app; the radar only appears after the refresh
        // re-reads the page.
        AppUtils.fetchEntitlement(a);
        click(a, a.getString(R.string.refresh));
        assertTrue(settle(() -> findKind(a.contentContainer, RadarChartView.class) != null));
        RadarChartView radar = findKind(a.contentContainer, RadarChartView.class);
        JSONArray factors = get("https://app.stockmonitor.example/api/app/stocks/XOM/detail").getJSONObject("data")
                .getJSONArray("factor_breakdown");
        // The radar axes follow this fixed order, and value i must be the matching factor's
        // percentile scaled to 0..1, so 83 becomes 0.83.
        String[] keys = {"amihud_20d", "vol_20d_neg", "log_mktcap", "speed_ratio", "mom_6m", "revenue_yoy"};
        for (int i = 0; i < keys.length; i++) {
            for (int j = 0; j < factors.length(); j++) {
                JSONObject f = factors.getJSONObject(j);
                if (f.getString("key").equals(keys[i])) {
                    // The tolerance absorbs rounding between the percentile in the reply and the
                    // drawn value.
                    assertEquals(keys[i], f.getDouble("percentile") / 100, radar.values.get(i), 1e-4);
                }
            }
            // Every axis needs a label, even one whose factor is absent from the reply and whose
            // value is therefore not compared.
            assertNotNull(keys[i], radar.labels[i]);
        }
    }

    @Test
    public void symbolWithoutStockDataShowsTheNoDataMessage() throws Exception {
        String user = TestBackend.signIn(app());
        backend.BackendServer.paidUsers = user::equals;
        // The screen is opened with its extras directly, for a symbol that has no stock data.
        StockDetailActivity a = open(StockDetailActivity.class, "code", "SPY", "market", "us");
        // The no-data message is looked up by its raw resource id.
        String noData = a.getString(2131362028);
        assertTrue(settle(() -> find(a, noData) != null));
        // Refreshing must have stopped and no load-failure text may show, because no data counts
        // as a finished load, not an error.
        assertFalse(a.refreshing);
        assertNull(find(a, a.getString(R.string.load_fail)));
    }
}
