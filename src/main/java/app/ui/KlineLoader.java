/*
 * Loads candle data for a chart and shows it or an error in the chart's web view. In the default
 * branch, code holds the period and the task fetches intraday or daily data, keeps only complete
 * rows and posts them to WebTask code 0. When nothing usable comes back it posts ChartTask or
 * UiTask to show a status. On exceptions it posts a new KlineLoader of type 0, where code carries
 * the error text shown in the loading element.
 */
package app.ui;

import android.os.Handler;

import com.norteno.monitor.ChartActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class KlineLoader implements Runnable {
    public final int type; public final String code; public final ChartActivity chart;

    public KlineLoader(ChartActivity chart, String code, int type) {
        this.type = type; this.code = code; this.chart = chart;
    }

    @Override
    public final void run() {
        switch (type) {
        case 0: {
            if (chart.webView != null) {
                // Backslashes are doubled before quotes are escaped so the message stays inside
                // the single-quoted JS string; for example don't becomes don\'t.
                String safeMsg = code.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "");
                chart.webView.evaluateJavascript("var el=document.getElementById('loading');if(el)el.textContent='Error: " + safeMsg + "';", null);
            }
            break;
        }
        default: {
            String period = code;
            ChartActivity activity = chart;
            Handler uiHandler = activity.handler;
            try {
                // This local code shadows the field, which holds the period in this branch.
                String code = activity.stockCode.replace("sz", "").replace("sh", "");
                // Period 5 uses the intraday endpoint; otherwise 1200 requests 52 days and any
                // other period 180.
                String apiUrl = "5".equals(period)
                        ? "https://app.chartservice.example/api/app/intraday/" + code
                        : "https://app.chartservice.example/api/app/kline/" + code + "?days=" + ("1200".equals(period) ? 52 : 180);
                JSONObject result = new JSONObject(AppUtils.fetchUrl(15000, apiUrl));
                // A non-null error field posts ChartTask code 4, which shows Load failed.
                if (result.has("error") && !result.isNull("error")) { uiHandler.post(new ChartTask(activity, 4)); break; }
                JSONArray dataArray = result.optJSONArray("data");
                // A missing or empty data array posts ChartTask code 0, which shows No data.
                if (dataArray == null || dataArray.length() == 0) { uiHandler.post(new ChartTask(activity, 0)); break; }
                JSONArray normalizedArray = new JSONArray();
                for (int idx = 0; idx < dataArray.length(); idx++) {
                    JSONObject item = dataArray.optJSONObject(idx);
                    String time = AppUtils.optNonBlankString(item, "time", "");
                    double open = AppUtils.optFiniteDouble(item, "open");
                    double high = AppUtils.optFiniteDouble(item, "high");
                    double low = AppUtils.optFiniteDouble(item, "low");
                    double close = AppUtils.optFiniteDouble(item, "close");
                    double volume = AppUtils.optFiniteDouble(item, "volume");
                    // Rows with a blank time or any NaN price from optFiniteDouble are skipped;
                    // only volume gets a fallback, 0.
                    if (time.isEmpty() || Double.isNaN(open) || Double.isNaN(high)
                            || Double.isNaN(low) || Double.isNaN(close)) continue;
                    JSONObject safe = new JSONObject();
                    safe.put("time", time); safe.put("open", open); safe.put("high", high);
                    safe.put("low", low); safe.put("close", close);
                    safe.put("volume", Double.isNaN(volume) ? 0D : volume);
                    normalizedArray.put(safe);
                }
                // If every row was skipped, UiTask code 0 shows No data instead of an empty chart.
                if (normalizedArray.length() == 0) { uiHandler.post(new UiTask(0, activity)); break; }
                uiHandler.post(new WebTask(activity, normalizedArray.toString(), period, 0));
            } catch (Exception e) {
                e.printStackTrace();
                // The message falls back to the class name, for example SocketTimeoutException,
                // when the exception has none.
                uiHandler.post(new KlineLoader(activity, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName(), 0));
            }
            break;
        }
        }
    }
}
