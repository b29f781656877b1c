/*
 * Posted to the main thread by the chart bridge. It saves the chart toggle under the activity's
 * chart key in "chart_prefs" and, when the toggle is enabled, fetches chart data again.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.norteno.monitor.StockDetailActivity;

public final class ChartToggleRunnable implements Runnable {
    public final StockChartBridge host;
    public final boolean enabled;

    public ChartToggleRunnable(StockChartBridge host, boolean enabled) {
        this.host = host;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        StockDetailActivity a = host.activity;
        // With no chart view, neither the preference nor the fetch happens.
        if (a.chartWebView == null) return;
        SharedPreferences prefs = a.getSharedPreferences(
                "chart_prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean(a.buildChartKey(), enabled).apply();
        if (enabled) StockDetailActivity.fetchChartData(a, true);
    }
}
