/*
 * Handles popup menu choices on the candidates screen by item id: 1 opens the backtest screen, 2
 * strategy, 3 search and 4 portfolio. Returning true marks the choice as handled, and any other id
 * returns false so the event is not consumed.
 */
package app.ui;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.norteno.monitor.BacktestActivity;
import com.norteno.monitor.CandidatesActivity;
import com.norteno.monitor.PortfolioActivity;
import com.norteno.monitor.SearchActivity;
import com.norteno.monitor.StrategyActivity;

public final class CandidatesMenuListener implements PopupMenu.OnMenuItemClickListener {

    public final CandidatesActivity activity;

    public CandidatesMenuListener(CandidatesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        // These ids must match the ones given when the menu items were added, since only the raw
        // integers are compared.
        int id = item.getItemId();
        if (id == 1) {
            activity.startActivity(new Intent(activity, BacktestActivity.class));
            return true;
        } else if (id == 2) {
            activity.startActivity(new Intent(activity, StrategyActivity.class));
            return true;
        } else if (id == 3) {
            activity.startActivity(new Intent(activity, SearchActivity.class));
            return true;
        } else if (id == 4) {
            activity.startActivity(new Intent(activity, PortfolioActivity.class));
            return true;
        } else {
            return false;
        }
    }
}
