/*
 * Acts on the chosen item of a stock action dialog, using the code, market, name and source stored
 * at construction. The watchlist item changes the stored list through AppUtils and then runs
 * onDone. The chart item starts ChartActivity with extras, and any other item opens the detail
 * page.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;

import com.norteno.monitor.ChartActivity;
import com.norteno.monitor.R;

// Stock action menu: 0 toggles the watchlist entry, 1 opens the chart, anything else opens the detail page.
public final class ConfirmDialogClickListener implements android.content.DialogInterface.OnClickListener {
    public final boolean isAdd;
    public final Activity activity;
    public final String code;
    public final String market;
    public final String name;
    public final UiTask onDone;
    public final String source;

    public ConfirmDialogClickListener(boolean isAdd, Activity activity, String code, String market, String name, UiTask onDone, String source) {
        this.isAdd = isAdd;
        this.activity = activity;
        this.code = code;
        this.market = market;
        this.name = name;
        this.onDone = onDone;
        this.source = source;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        if (which == 0) {
            // With isAdd set, this branch removes the entry; when it is unset, the stock is added
            // after a limit check.
            if (isAdd) {
                AppUtils.removeFromWatchlist(activity, code, market);
                android.widget.Toast.makeText(activity, R.string.removed_wl, android.widget.Toast.LENGTH_SHORT).show();
            } else {
                // If the limit check on the current watchlist size fails, the method returns
                // before the toast and before onDone.
                if (!AppUtils.canAddWatchlistItem(activity, AppUtils.getWatchlist(activity).size())) return;
                AppUtils.addToWatchlist(activity, code, name, market);
                android.widget.Toast.makeText(activity, R.string.added_wl, android.widget.Toast.LENGTH_SHORT).show();
            }
            // onDone runs after both removal and a successful add, and only when one was given.
            if (onDone != null) onDone.run();
        } else if (which == 1) {
            if (code != null && !code.isEmpty()) {
                Intent intent = new Intent(activity, ChartActivity.class);
                intent.putExtra("stock_code", code);
                // An empty name falls back to the code and an empty market to us.
                intent.putExtra("stock_name", name.isEmpty() ? code : name);
                intent.putExtra("market", market.isEmpty() ? "us" : market);
                activity.startActivity(intent);
            }
        } else {
            AppUtils.openStockDetail(activity, code, source, market);
        }
    }
}
