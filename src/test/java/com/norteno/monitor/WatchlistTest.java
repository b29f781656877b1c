/*
 * Tests the watchlist screen. Stocks are added through its dialog or the app helper, stored as
 * JSON entries, then quoted from the backend and shown with price, change and a stop reference.
 * The list can be filtered by market, rows open the detail and debate screens, and a long press
 * removes a stock. An empty symbol is refused, and a free account is capped at five stocks with an
 * upgrade offer.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import app.ui.AppUtils;
import app.ui.DelayedPostTask;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WatchlistTest extends ScreenTestBase {
    /** Fills the add dialog and presses Add. */
    static void add(WatchlistActivity a, String symbol, String name) {
        // Each call opens a fresh dialog and fills its two fields, found by their hint texts.
        a.findViewById(R.id.btnAddStock).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(d.getWindow().getDecorView(), a.getString(R.string.watchlist_symbol_hint))).setText(symbol);
        ((EditText) find(d.getWindow().getDecorView(), a.getString(R.string.watchlist_name_hint))).setText(name);
        // Pressing the positive button submits the dialog as Add.
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    static View row(WatchlistActivity a, int position) {
        ListView list = a.listView;
        // A ListView has no child views until it is laid out; populateItems creates them so
        // getChildAt can return the row.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void addedStockShowsItsQuoteAndRiskReferenceAndTheFilterKeepsOneMarket() throws Exception {
        WatchlistActivity a = open(WatchlistActivity.class);
        // A new, empty list shows the empty text.
        assertEquals(View.VISIBLE, a.emptyText.getVisibility());
        // An empty name falls back to the code, and the market defaults to "us", as the stored
        // entry shows.
        add(a, "MSFT", "");
        assertEquals("Added MSFT", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("{\"code\":\"MSFT\",\"name\":\"MSFT\",\"market\":\"us\"}"), AppUtils.getWatchlist(a));
        // Waits until loading has ended, a risk level has arrived under the "market:code" key and
        // the row's price has replaced the "--" placeholder.
        assertTrue(settle(() -> !a.loaded && a.riskLevels.containsKey("us:MSFT") && a.adapter.getCount() == 1
                && !text(row(a, 0), R.id.txtPrice).equals("--")));

        JSONObject q = get("https://app.quotes.example/api/app/quotes?codes=MSFT").getJSONObject("data")
                .getJSONArray("quotes").getJSONObject(0);
        double price = q.getDouble("price"), stop = q.getDouble("risk_reference");
        View row = row(a, 0);
        assertEquals("MSFT", text(row, R.id.txtName));
        assertEquals(String.format(Locale.US, "%.2f", price), text(row, R.id.txtPrice));
        // Change is measured against the previous close, so a price of 105 on a close of 100 gives
        // "+5.00%".
        assertEquals(String.format(Locale.US, "%+.2f%%", (price - q.getDouble("prev_close")) / q.getDouble("prev_close") * 100),
                text(row, R.id.txtChange));
        // The detail line holds the market, the stop reference and its distance from price, so a
        // stop of 95 at a price of 100 gives "US · Stop ref 95.00 (-5.0%)".
        assertEquals(String.format(Locale.US, "US · Stop ref %.2f (%.1f%%)", stop, (stop - price) / price * 100), text(row, R.id.txtDetail));

        // Adding through the helper bypasses the screen, so the delayed task is run to reload the
        // list and idle flushes the posted UI work.
        AppUtils.addToWatchlist(a, "XOM", "Exxon", "cn");
        new DelayedPostTask(a, 5).run();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, a.adapter.getCount());
        // Spinner position 1 keeps a single market, so only the "us" stock remains.
        a.marketSpinner.setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, a.adapter.getCount());
        assertEquals("MSFT", text(row(a, 0), R.id.txtName));
    }

    @Test
    public void emptySymbolIsRefusedAndAFullFreeListOffersTheUpgrade() throws Exception {
        TestBackend.signIn(app());
        WatchlistActivity a = open(WatchlistActivity.class);
        // A blank symbol counts as empty: a toast appears and nothing is stored.
        add(a, " ", "Nothing");
        assertEquals("Enter ticker symbol", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppUtils.getWatchlist(a).size());

        // Five adds fill a free account's limit.
        for (String code : new String[]{"AAPL", "MSFT", "NVDA", "GOOGL", "AMZN"}) add(a, code, "");
        assertEquals(5, AppUtils.getWatchlist(a).size());
        // A sixth add shows the upgrade dialog instead of storing the stock.
        add(a, "TSLA", "Tesla");
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(upgrade).getMessage()).startsWith("Free accounts can keep 5 stocks"));
        assertEquals(5, AppUtils.getWatchlist(a).size());
        // The upgrade dialog's positive button leads to the subscription screen.
        press(upgrade, DialogInterface.BUTTON_POSITIVE);
        assertEquals(SubscribeActivity.class.getName(), screen(started(a)));
    }

    @Test
    public void rowOpensDetailItsDebateButtonTheDebateAndALongPressRemovesIt() throws Exception {
        WatchlistActivity a = open(WatchlistActivity.class);
        add(a, "NVDA", "NVIDIA");
        assertTrue(settle(() -> !a.loaded));
        View row = row(a, 0);
        // When a name is given, the row shows the name followed by the code in parentheses.
        assertEquals("NVIDIA (NVDA)", text(row, R.id.txtName));

        // Tapping a row opens the detail screen with the code and market.
        a.listView.performItemClick(row, 0, 0);
        Intent detail = started(a);
        assertEquals(StockDetailActivity.class.getName(), screen(detail));
        assertEquals(List.of("NVDA", "us"), List.of(detail.getStringExtra("code"), detail.getStringExtra("market")));

        // The row's debate button starts the debate screen, and only the code extra is checked.
        row.findViewById(R.id.btnAiDebate).performClick();
        Intent debate = started(a);
        assertEquals(DebateActivity.class.getName(), screen(debate));
        assertEquals("NVDA", debate.getStringExtra("code"));

        // The long press is invoked through the listener directly; its first item removes the
        // stock and leaves the list empty.
        a.listView.getOnItemLongClickListener().onItemLongClick(a.listView, row, 0, 0);
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove from watchlist", shadowOf(actions).getItems()[0].toString());
        shadowOf(actions).clickOnItem(0);
        assertEquals(a.getString(R.string.removed_wl), ShadowToast.getTextOfLatestToast());
        assertEquals(0, a.adapter.getCount());
        assertEquals(View.VISIBLE, a.emptyText.getVisibility());
    }
}
