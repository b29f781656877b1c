/*
 * Runs one of several chart jobs for a ChartActivity, chosen by a type code. Codes 0 and other
 * values set the page's loading element to a status text. Codes 1 and 2 fetch JSON for the stock
 * code and post it to a ScriptRunnable. Code 3 reschedules itself for auto-refresh.
 */
package app.ui;

import android.net.Uri;

import com.norteno.monitor.ChartActivity;

public final class ChartTask implements Runnable {
    public final int type; public final ChartActivity chart;

    public ChartTask(ChartActivity chart, int type) {
        this.type = type; this.chart = chart;
    }

    @Override
    public final void run() {
        switch (type) {
        case 0: {
            if (chart.webView != null) {
                chart.webView.evaluateJavascript("var el=document.getElementById('loading');if(el)el.textContent='No data';", null);
            }
            break;
        }
        case 1: {
            ChartActivity activity = chart;
            try {
                // Every occurrence of sz and sh is removed, so sz000001 becomes 000001 before it
                // is URL-encoded.
                String code = activity.stockCode.replace("sz", "").replace("sh", "");
                String json = AppUtils.fetchUrl(15000, "https://app.chartservice.example/api/app/dragon?code=" + Uri.encode(code));
                // The raw response body is passed on unparsed; fetch failures are only printed.
                activity.handler.post(new ScriptRunnable(activity, json, 1));
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }
        case 2: {
            ChartActivity activity = chart;
            try {
                String code = activity.stockCode.replace("sz", "").replace("sh", "");
                String json = AppUtils.fetchUrl(15000, "https://app.chartservice.example/api/app/sr?code=" + Uri.encode(code));
                activity.handler.post(new ScriptRunnable(activity, json, 0));
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }
        case 3: {
            // Only periods 5 and 240 refresh; this instance reposts itself every 10 seconds and
            // stops after the first run where the period is something else.
            if ("5".equals(chart.period) || "240".equals(chart.period)) {
                chart.evalScript(chart.period);
                chart.handler.postDelayed(this, 10000);
            }
            break;
        }
        // Reached through code 4, for example when KlineLoader receives an error field.
        default: {
            if (chart.webView != null) {
                chart.webView.evaluateJavascript("var el=document.getElementById('loading');if(el)el.textContent='Load failed';", null);
            }
            break;
        }
        }
    }
}
