/*
 * Click listener for StrategyActivity's buttons: index 0 is the back button, any other value the
 * generate button.
 */
package app.ui;

import android.view.View;

import com.norteno.monitor.StrategyActivity;

public final class StrategyClickListener implements View.OnClickListener {
    public final StrategyActivity activity;
    public final int index;

    public StrategyClickListener(StrategyActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        switch (index) {
            case 0:
                activity.onBackClicked(view);
                return;
            default:
                activity.onGenerateClicked(view);
        }
    }
}
