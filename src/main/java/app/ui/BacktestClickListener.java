/*
 * Routes a click to one of two BacktestActivity handlers by index, so one listener class can serve
 * two views. Index 0 calls _lambda$onCreate$0, and every other value, not only 1, calls
 * _lambda$onCreate$1 with the clicked view.
 */
package app.ui;

import android.view.View;

import com.norteno.monitor.BacktestActivity;

public final class BacktestClickListener implements View.OnClickListener {
    public final BacktestActivity activity;
    public final int index;

    public BacktestClickListener(BacktestActivity paramBacktestActivity, int paramInt) {
        this.index = paramInt;
        this.activity = paramBacktestActivity;
    }

    @Override
    public final void onClick(View paramView) {
        switch (this.index) {
            case 0:
                this.activity._lambda$onCreate$0(paramView);
                return;
            default:
                this.activity._lambda$onCreate$1(paramView);
                return;
        }
    }
}
