/*
 * One click-listener class shared by several StockDetailActivity views, with index choosing the
 * action. Index 0 sends the user to login, indexes 1 to 3 call the matching _lambda$onCreate$
 * methods, and any other value calls _lambda$onCreate$3.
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
                activity._lambda$onCreate$0(v);
                return;
            case 2:
                activity._lambda$onCreate$1(v);
                return;
            case 3:
                activity._lambda$onCreate$2(v);
                return;
            // Catches index 4 as well as every larger or negative index.
            default:
                activity._lambda$onCreate$3(v);
        }
    }
}
