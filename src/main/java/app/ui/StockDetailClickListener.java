/*
 * One click-listener class shared by several StockDetailActivity views, with index choosing the
 * action. Index 0 sends the user to login, indexes 1 to 3 call onBackClicked, onRefreshClicked and
 * onWatchlistClicked, and any other value calls onRotateClicked.
 */
package app.ui;

import android.view.View;

import com.norteno.monitor.StockDetailActivity;

public final class StockDetailClickListener implements View.OnClickListener {
    public final int index;
    public final StockDetailActivity activity;

    public StockDetailClickListener(StockDetailActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (this.index) {
            case 0:
                AppUtils.redirectToLogin(activity);
                return;
            case 1:
                activity.onBackClicked(v);
                return;
            case 2:
                activity.onRefreshClicked(v);
                return;
            case 3:
                activity.onWatchlistClicked(v);
                return;
            // Catches index 4 as well as every larger or negative index.
            default:
                activity.onRotateClicked(v);
        }
    }
}
