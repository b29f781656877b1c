/*
 * Handles taps on a chart screen's three range buttons. Each listener is bound to one index. On a
 * click it writes the period string to the activity, passes the same string to evalScript and
 * moves the highlight to the matching button. Indices 0 and 1 then call scheduleRefresh. Every
 * other index instead cancels any refresh pending on handler and clears refreshRunnable, so
 * that range is not refreshed again.
 */
package app.ui;

import android.widget.Button;

import com.norteno.monitor.ChartActivity;

// Click listener of the range buttons
public final class ChartRangeClickListener implements android.view.View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 and 1 map to the first two buttons, and any other value,
     * not just 2, behaves like the third.
     */
    public final int rangeIndex;     // index of the clicked button
    public final ChartActivity activity;
    public final Button rangeButton1;
    public final Button rangeButton2;
    public final Button rangeButton3;

    public ChartRangeClickListener(ChartActivity activity,
                                    Button rangeButton1,
                                    Button rangeButton2,
                                    Button rangeButton3,
                                    int rangeIndex) {
        this.rangeIndex = rangeIndex;
        this.activity = activity;
        this.rangeButton1 = rangeButton1;
        this.rangeButton2 = rangeButton2;
        this.rangeButton3 = rangeButton3;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (rangeIndex) {
            case 0:
                activity.period = "5";
                activity.evalScript("5");
                // The first three arguments are always all buttons in the same order; the fourth
                // is the one to mark as selected.
                ChartActivity.highlightButton(
                    rangeButton1,
                    rangeButton2,
                    rangeButton3,
                    rangeButton1);
                activity.scheduleRefresh();
                break;
            case 1:
                activity.period = "240";
                activity.evalScript("240");
                ChartActivity.highlightButton(
                    rangeButton1,
                    rangeButton2,
                    rangeButton3,
                    rangeButton2);
                activity.scheduleRefresh();
                break;
            default:
                activity.period = "1200";
                activity.evalScript("1200");
                ChartActivity.highlightButton(
                    rangeButton1,
                    rangeButton2,
                    rangeButton3,
                    rangeButton3);
                // This period does not refresh by itself: cancel the scheduled refresh
                if (activity.refreshRunnable != null) {
                    // Nulling the field after removeCallbacks makes the null check skip this on a
                    // repeated tap, and shows that no refresh is pending.
                    activity.handler.removeCallbacks(activity.refreshRunnable);
                    activity.refreshRunnable = null;
                }
                break;
        }
    }
}
