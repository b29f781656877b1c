/*
 * Passes chart data to web views and downloads an app update for the settings screen, dispatching
 * on a type code. Codes 0, 1 and the default build loadData calls with the JSON in first and a
 * period, scale or symbol from second or the activity. Code 2 streams a download into update.apk
 * with progress updates. It then posts ActionTask code 7 on success or this class with code 3 on
 * failure, and code 3 dismisses the dialog and shows the error.
 */
package app.ui;

import android.app.ProgressDialog;
import android.widget.Toast;

import app.client.net.ActionTask;
import app.client.net.ProgressRunnable;

import com.norteno.monitor.ChartActivity;
import com.norteno.monitor.IndexDetailActivity;
import com.norteno.monitor.R;
import com.norteno.monitor.SettingsActivity;
import com.norteno.monitor.StockDetailActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class WebTask implements Runnable {
    public final int type; public final BaseActivity owner; public final Object first; public final Object second;

    public WebTask(BaseActivity owner, Object first, Object second, int type) {
        this.type = type; this.owner = owner; this.first = first; this.second = second;
    }

    @Override
    public final void run() {
        switch (type) {
        case 0: {
            ChartActivity chartActivity = (ChartActivity) owner;
            if (chartActivity.webView != null) {
                // Backslashes are doubled before single quotes are escaped, so a'b becomes a\'b
                // inside the single-quoted argument; second is appended as the period text.
                String escapedJson = ((String) first).replace("\\", "\\\\").replace("'", "\\'");
                chartActivity.webView.evaluateJavascript("loadData('" + escapedJson + "', '" + second + "')", null);
            }
            break;
        }
        case 1: {
            IndexDetailActivity ctx = (IndexDetailActivity) owner;
            if (ctx.chartView != null) {
                // first and second are inserted as they are, while the symbol is turned into a
                // double-quoted JS string by JSONObject.quote.
                ctx.chartView.evaluateJavascript("loadData('" + first + "', '" + second + "', " + org.json.JSONObject.quote(ctx.symbol) + ")", null);
            }
            break;
        }
        case 2: {
            String dl = (String) first;
            ProgressDialog dlg = (ProgressDialog) second;
            SettingsActivity ctx = (SettingsActivity) owner;
            HttpURLConnection conn = null;
            try {
                URL url = new URL(dl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);
                // A length of -1 means unknown, and then no progress is posted.
                int len = conn.getContentLength();
                try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(new File(ctx.getExternalCacheDir(), "update.apk"))) {
                    // tot is an int, but multiplying by 100L does the arithmetic in long; for
                    // example 1,048,576 of 4,194,304 bytes gives 25.
                    byte[] buf = new byte[4096]; int n, tot = 0;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n); tot += n;
                        if (len > 0) { int p = (int) (tot * 100L / len); ctx.runOnUiThread(new ProgressRunnable(dlg, p, 1)); }
                    }
                }
                // Reached only after the copy completes and both streams are closed; ActionTask
                // code 7 then runs on the UI thread.
                ctx.runOnUiThread(new ActionTask((Object) ctx, dlg, 7));
            } catch (Exception e) {
                // Any failure is reported through code 3 on the UI thread; the finally block still
                // disconnects.
                ctx.runOnUiThread(new WebTask(ctx, dlg, e, 3));
            } finally {
                if (conn != null) conn.disconnect();
            }
            break;
        }
        case 3: {
            // error toast
            SettingsActivity ctx = (SettingsActivity) owner;
            ProgressDialog dlg = (ProgressDialog) first;
            Exception e = (Exception) second;
            dlg.dismiss();
            // String.valueOf shows a null message as the text null.
            Toast.makeText(ctx, ctx.getString(R.string.update_failed, String.valueOf(e.getMessage())), Toast.LENGTH_LONG).show();
            break;
        }
        default: {
            // load chart data only if scale matches current
            StockDetailActivity ctx = (StockDetailActivity) owner;
            // second holds the scale the data was fetched for; results for a scale other than the
            // current one are dropped.
            if (ctx.chartWebView != null && ((String) second).equals(ctx.currentScale)) {
                String jsonStr = (String) first;
                // Show friendly message if no data available
                if (jsonStr.contains("\"data\":[]")) {
                    if (ctx.chartWebView != null) {
                        ctx.chartWebView.evaluateJavascript("(function(){var m=document.getElementById('message');if(m&&!document.getElementById('status').hidden){m.textContent='Prices unavailable. Tap Refresh to retry.';}})()", null);
                    }
                } else {
                    // All three arguments go through JSONObject.quote, so quotes and newlines in
                    // the JSON become valid JS string literals.
                    ctx.chartWebView.evaluateJavascript("loadData(" + org.json.JSONObject.quote(jsonStr) +
                        "," + org.json.JSONObject.quote((String) second) + "," + org.json.JSONObject.quote(ctx.chartSymbol) + ")", null);
                }
            }
            break;
        }
        }
    }
}
