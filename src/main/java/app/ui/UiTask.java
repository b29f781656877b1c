/*
 * Runs one of several small UI-thread jobs, chosen by a type code, on a payload object cast to the
 * type that job expects. The jobs show No data on a chart, report a chart load failure, reload the
 * watchlist, or run ApiTaskRunner code 9 inside the initializer's guard.
 */
package app.ui;

import android.widget.Toast;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;

import com.norteno.monitor.ChartActivity;
import com.norteno.monitor.R;
import com.norteno.monitor.StockDetailActivity;
import com.norteno.monitor.WatchlistActivity;

public final class UiTask implements Runnable {
    public final int type; public final Object payload;
    public UiTask(int type, Object payload) { this.type = type; this.payload = payload; }
    @Override
    public final void run() {
        switch (type) {
            case 0: {
                ChartActivity chartActivity = (ChartActivity) payload;
                if (chartActivity.webView != null) {
                    chartActivity.webView.evaluateJavascript(
                        "var el=document.getElementById('loading');if(el)el.textContent='No data';", null);
                }
                break;
            }
            case 1: {
                final StockDetailActivity sd = (StockDetailActivity) payload;
                // Skips the toast and failure handling once the detail screen is finishing or
                // destroyed.
                if (sd.isFinishing() || sd.isDestroyed()) return;
                Toast.makeText(sd, R.string.chart_load_failed, Toast.LENGTH_SHORT).show(); AppUtils.handleFailure(sd);
                break;
            }
            case 2: {
                WatchlistActivity activity = (WatchlistActivity) payload;
                activity.loadWatchlist();
                break;
            }
            default: {
                WorkInitializer initializer = (WorkInitializer) payload;
                // Any code other than 0, 1 or 2 expects a WorkInitializer and runs ApiTaskRunner
                // code 9 through its guard's runCriticalSection.
                initializer.guard.runCriticalSection(new ApiTaskRunner(9, initializer));
                break;
            }
        }
    }
}
