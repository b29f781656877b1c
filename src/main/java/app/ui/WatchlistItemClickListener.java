/*
 * Opens the stock detail screen for a tapped watchlist row, passing the row's code and market as
 * the intent extras "code" and "market". The bounds check against visibleStocks makes positions
 * outside the current list do nothing instead of throwing.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.norteno.monitor.StockDetailActivity;
import com.norteno.monitor.WatchlistActivity;

public final class WatchlistItemClickListener implements AdapterView.OnItemClickListener {

    public final WatchlistActivity activity;

    public WatchlistItemClickListener(WatchlistActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0 && position < activity.visibleStocks.size()) {
            QuoteItem item = (QuoteItem) activity.visibleStocks.get(position);
            Intent intent = new Intent(activity, StockDetailActivity.class);
            intent.putExtra("code", item.code);
            intent.putExtra("market", item.market);
            activity.startActivity(intent);
        }
    }
}
