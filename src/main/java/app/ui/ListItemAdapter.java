/*
 * Backs the stock lists of three screens, chosen once by the mode passed to the constructor:
 * screener signals (ScreenerActivity.items, ScreenerItem rows), natural-language search results
 * (SearchActivity.results, Quote rows) and the watchlist (WatchlistActivity.visibleStocks,
 * QuoteItem rows). The list is read from the host on every call, so a host that replaces its list
 * only has to notify. All rows use the item_list_stock layout, whose child views are looked up by
 * name on every bind. Screener and search rows show a score bar sized by BarWidthUpdater; search
 * and watchlist rows carry an AI debate button whose DebateClickListener reads this adapter's host.
 */
package app.ui;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norteno.monitor.ScreenerActivity;
import com.norteno.monitor.SearchActivity;
import com.norteno.monitor.WatchlistActivity;

import java.util.List;
import java.util.Locale;

public final class ListItemAdapter extends BaseAdapter {
    // 0: screener, 1: search, anything else: watchlist
    public final int mode;
    /**
     * Cast by getView and by DebateClickListener to the screen that matches the mode.
     */
    public final BaseActivity host;

    public ListItemAdapter(BaseActivity host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    public final List items() {
        switch (this.mode) {
            case 0: return ((ScreenerActivity) host).items;
            case 1: return ((SearchActivity) host).results;
            default: return ((WatchlistActivity) host).visibleStocks;
        }
    }

    public final int getCount() {
        return items().size();
    }

    public final Object getItem(int index) {
        return items().get(index);
    }

    public final long getItemId(int index) {
        return (long) index;
    }

    public final int idOf(String name) {
        return host.getResources().getIdentifier(name, "id", host.getPackageName());
    }

    /**
     * Fills one row for the current mode. Every view's text, colour and visibility is set on every
     * bind, because a recycled row still carries the previous item's state.
     */
    public final View getView(int position, View existingView, ViewGroup parent) {
        if (existingView == null) {
            existingView = View.inflate(host, host.getResources().getIdentifier("item_list_stock", "layout", host.getPackageName()), null);
        }
        TextView nameText = (TextView) existingView.findViewById(idOf("txtName"));
        TextView priceText = (TextView) existingView.findViewById(idOf("txtPrice"));
        TextView changeText = (TextView) existingView.findViewById(idOf("txtChange"));
        TextView detailText = (TextView) existingView.findViewById(idOf("txtDetail"));
        TextView debateButton = (TextView) existingView.findViewById(idOf("btnAiDebate"));
        View scoreBar = existingView.findViewById(idOf("scoreBar"));
        String code, name, detail;
        double price, changePct, score;
        switch (this.mode) {
            case 0: {
                ScreenerItem item = (ScreenerItem) items().get(position);
                code = item.code; name = item.name;
                price = item.price; changePct = item.changePct; score = item.score;
                detail = String.format(Locale.US, "Score %.1f", score);
                // The screener has no debate kind in DebateClickListener, so its rows get no button.
                debateButton.setVisibility(View.GONE);
                break;
            }
            case 1: {
                // BackgroundLoader stores change % in price, price in low and score in high.
                Quote quote = (Quote) items().get(position);
                code = quote.symbol; name = quote.name;
                price = quote.low; changePct = quote.price; score = quote.high;
                detail = String.format(Locale.US, "Score %.1f · %s", score, quote.currency);
                debateButton.setVisibility(View.VISIBLE);
                debateButton.setOnClickListener(new DebateClickListener(this, quote, 7));
                // SearchActivity binds no list listeners, so the row itself opens the detail page.
                existingView.setOnClickListener(new StockClickListener(host, code, name));
                break;
            }
            default: {
                WatchlistActivity watchlist = (WatchlistActivity) host;
                QuoteItem item = (QuoteItem) items().get(position);
                code = item.code; name = item.name;
                // value holds the last price and close the previous close, both NaN until fetched.
                price = item.value;
                changePct = (item.value - item.close) / item.close * 100.0;
                score = Double.NaN;
                Double risk = watchlist.riskLevels.get(item.market + ":" + item.code);
                detail = item.market.toUpperCase(Locale.US);
                if (risk != null) {
                    detail += String.format(Locale.US, " · Stop ref %.2f", risk);
                    if (price > 0.0) detail += String.format(Locale.US, " (%.1f%%)", (risk - price) / price * 100.0);
                }
                debateButton.setVisibility(View.VISIBLE);
                // Kinds 9 and up take DebateClickListener's watchlist branch.
                debateButton.setOnClickListener(new DebateClickListener(this, item.code, 9));
                break;
            }
        }
        // A distinct, non-empty name is shown with the code in brackets, e.g. "Apple (AAPL)".
        if (!name.isEmpty() && !name.equals(code)) {
            nameText.setText(name + " (" + code + ")");
        } else {
            nameText.setText(code);
        }
        priceText.setText(price > 0.0 ? String.format(Locale.US, "%.2f", price) : "--");
        changeText.setText(Double.isNaN(changePct) || Double.isInfinite(changePct) ? "--" : String.format(Locale.US, "%+.2f%%", changePct));
        int color = changePct > 0.0 ? Color.parseColor("#00CC66") : changePct < 0.0 ? Color.parseColor("#FF4444") : Color.parseColor("#888888");
        changeText.setTextColor(color);
        detailText.setText(detail);
        View barTrack = (View) scoreBar.getParent();
        if (Double.isNaN(score)) {
            barTrack.setVisibility(View.GONE);
        } else {
            barTrack.setVisibility(View.VISIBLE);
            // Scores run 0 to 100 and the bar is full at a ratio of 20, so a score of 100 fills it.
            scoreBar.post(new BarWidthUpdater(this, scoreBar, score / 5.0));
        }
        return existingView;
    }
}
