/*
 * Exposes one JavaScript-callable method to the chart page. Such calls arrive off the UI thread,
 * so the method posts a TaskRunnable with code 9 to the activity's main handler instead of doing
 * the work itself.
 */
package app.ui;

import android.webkit.JavascriptInterface;

import app.client.net.TaskRunnable;

import com.norteno.monitor.IndexDetailActivity;

/**
 * JavaScript interface bridge for the chart WebView.
 * The HTML/JS inside the chart calls these methods to communicate back to Android.
 */
public final class ChartBridge {

    public final IndexDetailActivity activity;

    public ChartBridge(IndexDetailActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void onChartReady() {
        activity.mainHandler.post(new TaskRunnable(9, this));
    }
}
