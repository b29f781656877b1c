/*
 * Handles popup menu choices on the candidates screen by item id: 1 opens the backtest screen, 2
 * strategy, 3 search and 4 portfolio. Returning true marks the choice as handled, and any other id
 * returns false so the event is not consumed.
 */
package app.ui;

import android.content.Context;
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
        Context ctx = activity;
        // These ids must match the ones given when the menu items were added, since only the raw
        // integers are compared.
        int id = item.getItemId();
        if (id == 1) {
            ctx.startActivity(new Intent(ctx, BacktestActivity.class));
            return true;
        } else if (id == 2) {
            ctx.startActivity(new Intent(ctx, StrategyActivity.class));
            return true;
        } else if (id == 3) {
            ctx.startActivity(new Intent(ctx, SearchActivity.class));
            return true;
        } else if (id == 4) {
            ctx.startActivity(new Intent(ctx, PortfolioActivity.class));
            return true;
        } else {
            return false;
        }
    }
}
