/*
 * Lets the chart page report that it is ready. The JavaScript callback arrives on a WebView
 * background thread, so onChartReady reposts TaskRunnable mode 8 onto the UI thread.
 */
package app.ui;

import app.client.net.TaskRunnable;

import com.norteno.monitor.ChartActivity;

// 图表 WebView 的 JS 桥接接口（供注入回调）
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
