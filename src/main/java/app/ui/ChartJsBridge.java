/*
 * Lets the chart page report that it is ready. The JavaScript callback arrives on a WebView
 * background thread, so onChartReady reposts TaskRunnable mode 8 onto the UI thread.
 */
package app.ui;

import app.client.net.TaskRunnable;

import com.norteno.monitor.ChartActivity;

// JavaScript bridge of the chart WebView (for the injected callback)
public final class ChartJsBridge {
    public final ChartActivity activity;

    public ChartJsBridge(ChartActivity activity) {
        this.activity = activity;
    }

    @android.webkit.JavascriptInterface
    public void onChartReady() {
        activity.runOnUiThread(
                new TaskRunnable(8, this));
    }
}
