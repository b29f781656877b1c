/*
 * Maps a spinner selection to the watchlist's market filter and reapplies the filter only when the
 * value changes. Position 0 means "all" and every other position means "us", so picking position 2
 * after position 1 triggers no refresh.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.norteno.monitor.WatchlistActivity;

public final class WatchlistSpinnerListener implements AdapterView.OnItemSelectedListener {

    public final WatchlistActivity activity;

    public WatchlistSpinnerListener(WatchlistActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String market = (position == 0) ? "all" : "us";
        if (!market.equals(activity.marketFilter)) {
            activity.marketFilter = market;
            activity.applyFilter();
        }
    }
}
