/*
 * Routes a click to one of two BacktestActivity handlers by index, so one listener class can serve
 * two views. Index 0 calls onBackClicked, and every other value, not only 1, calls
 * onRunBacktestClicked with the clicked view.
 */
package app.ui;

import android.view.View;

import com.norteno.monitor.BacktestActivity;

public final class BacktestClickListener implements View.OnClickListener {
    public final BacktestActivity activity;
    public final int index;

    public BacktestClickListener(BacktestActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.index) {
            case 0:
                this.activity.onBackClicked(view);
                return;
            default:
                this.activity.onRunBacktestClicked(view);
                return;
        }
    }
}
