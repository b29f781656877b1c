/*
 * Routes clicks from IndexDetailActivity views by index. Index 0 goes to onBackClicked,
 * indexes 1 and 2 go to onMinuteClicked and onDayClicked, and every other index
 * goes to onWeekClicked.
 */
package app.ui;

import android.view.View;

import com.norteno.monitor.IndexDetailActivity;

public final class IndexDetailClickListener implements View.OnClickListener {
    public final int index;
    public final IndexDetailActivity activity;

    public IndexDetailClickListener(IndexDetailActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (this.index) {
            case 0:
                activity.onBackClicked(v);
                return;
            case 1:
                activity.onMinuteClicked(v);
                return;
            case 2:
                activity.onDayClicked(v);
                return;
            // Also catches indexes above 3 and negative ones.
            default:
                activity.onWeekClicked(v);
        }
    }
}
