/*
 * Routes a click to one of two handler methods on the watchlist screen, chosen by the selector
 * fixed at construction: 0 calls the first, and any other value calls the second.
 */
package app.ui;

import android.view.View;

import com.norteno.monitor.WatchlistActivity;

public final class WatchlistClickListener implements View.OnClickListener {

    public final int selector;
    public final WatchlistActivity activity;

    public WatchlistClickListener(WatchlistActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (selector) {
            case 0 -> activity.onRefreshClicked(v);
            default -> activity.onAddClicked(v);
        }
    }
}
