/*
 * Tests the long-press actions on an index's constituent list and the watch button on a stock's
 * detail screen. Both must write the same JSON entry to the stored watchlist, and the watchlist
 * screen must read that entry back. The chart and detail actions must start their screens with the
 * code, name and market as extras.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import app.ui.AppUtils;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StockActionsTest extends ScreenTestBase {
    /** Long-presses the first constituent row and picks an item of the actions dialog. */
    static void act(IndexDetailActivity a, int item, String label) {
        // The label is checked before clicking because items are picked by position, so a
        // reordered dialog would fail here instead of running the wrong action.
        assertTrue(a.constituentsLayout.getChildAt(0).performLongClick());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(label, shadowOf(d).getItems()[item].toString());
        shadowOf(d).clickOnItem(item);
    }

    @Test
    public void actionsFromAListAddRemoveOpenTheChartAndTheDetail() throws Exception {
        IndexDetailActivity a = open(IndexDetailActivity.class, "symbol", "^DJI", "name", "DOW");
        // The test waits until the first row exists and is clickable before the first long press.
        assertTrue(settle(() -> a.constituentsLayout.getChildCount() > 0 && a.constituentsLayout.getChildAt(0).isClickable()));

        // Item 0 toggles: it reads "Add to watchlist" while the stock is absent and "Remove from
        // watchlist" once it is stored.
        act(a, 0, "Add to watchlist");
        assertEquals(a.getString(R.string.added_wl), ShadowToast.getTextOfLatestToast());
        // The stored entry is a compact JSON string with the keys in code, name, market order, and
        // the later string comparisons depend on that exact form.
        assertEquals(List.of("{\"code\":\"AAPL\",\"name\":\"Apple Inc.\",\"market\":\"us\"}"), AppUtils.getWatchlist(a));
        // Opening the watchlist screen afterwards checks that it parses the stored entry back into
        // its visible list.
        WatchlistActivity list = open(WatchlistActivity.class);
        assertEquals("AAPL", list.visibleStocks.get(0).code);
        act(a, 0, "Remove from watchlist");
        assertEquals(List.of(), AppUtils.getWatchlist(a));

        act(a, 1, "Chart");
        // The chart screen takes stock_code and stock_name, while the detail screen takes code and
        // name; market keeps the same key in both.
        Intent chart = started(a);
        assertEquals(ChartActivity.class.getName(), screen(chart));
        assertEquals(List.of("AAPL", "Apple Inc.", "us"),
                List.of(chart.getStringExtra("stock_code"), chart.getStringExtra("stock_name"), chart.getStringExtra("market")));
        act(a, 2, "Details");
        Intent detail = started(a);
        assertEquals(StockDetailActivity.class.getName(), screen(detail));
        assertEquals(List.of("AAPL", "Apple Inc.", "us"),
                List.of(detail.getStringExtra("code"), detail.getStringExtra("name"), detail.getStringExtra("market")));
    }

    @Test
    public void detailWatchButtonKeepsTheSameEntriesAsTheWatchlist() throws Exception {
        StockDetailActivity a = detail("MSFT", "us");
        click(a, a.getString(R.string.detail_watch_add));
        assertEquals(a.getString(R.string.added_wl), ShadowToast.getTextOfLatestToast());
        // The entry is built with JSONObject in the same key order, so the string compare matches
        // the form the long-press action writes.
        assertEquals(List.of(new JSONObject().put("code", "MSFT").put("name", a.displayName).put("market", "us").toString()),
                AppUtils.getWatchlist(a));
        WatchlistActivity list = open(WatchlistActivity.class);
        assertEquals(1, list.adapter.getCount());

        // After an add, the button shows the remove label; clicking it removes the entry and
        // brings the add label back.
        click(a, a.getString(R.string.detail_watch_remove));
        assertEquals(a.getString(R.string.removed_wl), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), AppUtils.getWatchlist(a));
        assertTrue(find(a, a.getString(R.string.detail_watch_add)) != null);
    }
}
