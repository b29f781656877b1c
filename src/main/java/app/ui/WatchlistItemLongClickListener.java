/*
 * On a long press of a valid watchlist row, opens the shared stock action prompt for that row's
 * code, name and market, with a UiTask callback bound to the screen. It returns true even for
 * out-of-range positions, so every long press is consumed.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.norteno.monitor.WatchlistActivity;

public final class WatchlistItemLongClickListener implements AdapterView.OnItemLongClickListener {

    public final WatchlistActivity activity;

    public WatchlistItemLongClickListener(WatchlistActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0 && position < activity.visibleStocks.size()) {
            QuoteItem item = (QuoteItem) activity.visibleStocks.get(position);
            AppUtils.showStockActions(activity, item.code, item.name, item.market, new UiTask(2, activity));
        }
        return true;
    }
}
