/*
 * Routes clicks from IndexDetailActivity views by index. Index 0 goes to _lambda$buildTopBar$0,
 * indexes 1 and 2 go to the matching _lambda$buildChartSection$ methods, and every other index
 * goes to _lambda$buildChartSection$3.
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
                activity._lambda$buildTopBar$0(v);
                return;
            case 1:
                activity._lambda$buildChartSection$1(v);
                return;
            case 2:
                activity._lambda$buildChartSection$2(v);
                return;
            // Also catches indexes above 3 and negative ones.
            default:
                activity._lambda$buildChartSection$3(v);
        }
    }
}
