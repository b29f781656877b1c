/*
 * Receives calls from the chart page's JavaScript, which arrive on a WebView background thread.
 * Each call posts its work to the activity's main handler, so views are touched only on the UI
 * thread.
 */
package app.ui;

import android.webkit.JavascriptInterface;

import app.client.net.TaskRunnable;

import com.norteno.monitor.StockDetailActivity;

public final class StockChartBridge {
    public final StockDetailActivity activity;

    public StockChartBridge(StockDetailActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void onChartReady() {
        activity.mainHandler.post(new TaskRunnable(16, this));
    }

    @JavascriptInterface
    public void onChanToggle(boolean enabled) {
        activity.mainHandler.post(new ChartToggleRunnable(this, enabled));
    }
}
