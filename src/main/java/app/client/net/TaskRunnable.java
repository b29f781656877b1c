/*
 * Runs one of many small jobs chosen by an integer type, casting the shared target to whatever
 * that type needs. Types 11 and 13 repost this same runnable on the activity's handler, so they
 * form a repeating poll. Type 5 uploads crash text over HTTP. Most other types call a load or
 * render method on an activity, reached directly or through a DelayedPostTask's activity field. A
 * type without its own case falls to the default, which runs the target as a plain Runnable.
 */
package app.client.net;

import app.ui.ChartBridge;
import app.ui.ChartJsBridge;
import app.ui.StockChartBridge;
import app.ui.DelayedPostTask;
import api.ApiClient;

import androidx.activity.ComponentActivity;

import com.google.android.datatransport.runtime.logging.Logging;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.norteno.monitor.AIAssistantActivity;
import com.norteno.monitor.AIChatActivity;
import com.norteno.monitor.CandidatesActivity;
import com.norteno.monitor.CatalystActivity;
import com.norteno.monitor.ChartActivity;
import com.norteno.monitor.IndexDetailActivity;
import com.norteno.monitor.MessageActivity;
import com.norteno.monitor.NewsActivity;
import com.norteno.monitor.PositionActivity;
import com.norteno.monitor.ScreenerActivity;
import com.norteno.monitor.StockDetailActivity;
import com.norteno.monitor.WatchlistActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class TaskRunnable implements Runnable {
    public final int type;
    public final Object target;

    public TaskRunnable(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void run() {
        // Case order does not affect matching: default is listed before case 3 but only catches
        // types with no case of their own, such as 19 and above or negative values.
        switch (type) {
            case 0:
                ((ClientConnection) target).reset();
                return;
            case 1:
                // Target is a CollectionHolder whose store must be a ClientConnection, or the cast
                // throws ClassCastException.
                ApiClient client = ((ClientConnection) ((CollectionHolder) target).store).client;
                client.disconnect(client.getClass().getName().concat(" disconnecting because it was signed out."));
                return;
            case 2:
                throw null;
            default:
                try {
                    ((Runnable) target).run();
                } catch (Exception e) {
                    // Exceptions from the job are logged and swallowed so the calling thread keeps
                    // running; Errors still propagate.
                    Logging.e("Executor", "Background execution failure.", e);
                }
                return;
            case 3:
                ((AIAssistantActivity) target).scrollView.fullScroll(View.FOCUS_DOWN);
                return;
            case 4:
                ((AIChatActivity) target).scrollView.fullScroll(View.FOCUS_DOWN);
                return;
            case 5:
                String crashText = (String) target;
                HttpURLConnection httpURLConnection = null;
                try {
                    URL url = new URL("https://app.example/api/app/crash-report");
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setRequestProperty("Content-Type", "application/json");
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setConnectTimeout(5000);
                    httpURLConnection.setReadTimeout(5000);
                    // Backslashes are escaped first so the backslashes added by the later
                    // replacements are not doubled; for example, the text a"b followed by a
                    // newline becomes a\"b\n.
                    String escaped = crashText.replace("\\", "\\\\")
                            .replace("\"", "\\\"")
                            .replace("\n", "\\n")
                            .replace("\r", "\\r")
                            .replace("\t", "\\t");
                    OutputStream os = httpURLConnection.getOutputStream();
                    os.write(("{\"crash\":\"" + escaped + "\"}").getBytes("UTF-8"));
                    os.close();
                    // Reading the response code makes the request complete. The code is only
                    // logged, and any failure, including a timeout past the 5000 ms limits, is
                    // logged and dropped.
                    int code = httpURLConnection.getResponseCode();
                    Log.e("AlphaPulseCrash", "Crash report uploaded, response: " + code);
                } catch (Exception e) {
                    Log.e("AlphaPulseCrash", "Failed to upload crash report: " + e.getMessage());
                } finally {
                    if (httpURLConnection != null) httpURLConnection.disconnect();
                }
                return;
            case 6:
                ((CandidatesActivity) ((DelayedPostTask) target).activity).loadCandidates();
                return;
            case 7:
                ((CatalystActivity) ((DelayedPostTask) target).activity).loadData();
                return;
            case 8:
                ChartJsBridge cjb = (ChartJsBridge) target;
                cjb.activity.evalScript(cjb.activity.period);
                return;
            case 9:
                ChartBridge cb = (ChartBridge) target;
                cb.activity.loadChartData(cb.activity.range);
                return;
            case 10:
                ((MessageActivity) ((DelayedPostTask) target).activity).loadMessages();
                return;
            case 11:
                NewsActivity newsAct = (NewsActivity) target;
                newsAct.loadNews(false);
                // Reposting this same instance repeats the news load every 60000 ms, that is 60
                // seconds.
                newsAct.refreshHandler.postDelayed(this, 60000);
                return;
            case 12:
                ((PositionActivity) ((DelayedPostTask) target).activity).loadData();
                return;
            case 13:
                ScreenerActivity scr = (ScreenerActivity) target;
                // Skips a new load while one is still running but reschedules anyway, so polling
                // continues every 2000 ms.
                if (!scr.loading) {
                    scr.loadData(true);
                }
                scr.handler.postDelayed(this, 2000);
                return;
            case 14:
                WebView wv = ((StockDetailActivity) target).chartWebView;
                if (wv != null) {
                    // The script rewrites the message element only when it exists and the status
                    // element is not hidden; a null WebView makes the task do nothing.
                    wv.evaluateJavascript("(function(){var m=document.getElementById('message');if(m&&!document.getElementById('status').hidden){m.textContent='Prices unavailable. Tap Refresh to retry.';}})()", null);
                    return;
                }
                return;
            case 15:
                StockDetailActivity stock = (StockDetailActivity) ((DelayedPostTask) target).activity;
                stock.refreshQuote();
                // The quote refresh always runs; a scale "5" chart is then requested only if that
                // scale is current and chartRequested is still false.
                if ("5".equals(stock.currentScale) && !stock.chartRequested) {
                    stock.requestChartRender("5");
                    return;
                }
                return;
            case 16:
                StockDetailActivity sd = ((StockChartBridge) target).activity;
                sd.requestChartRender(sd.currentScale);
                return;
            case 17:
                ((WatchlistActivity) ((DelayedPostTask) target).activity).loadWatchlist();
                return;
            case 18:
                try {
                    ComponentActivity.callSuperOnBackPressed((ComponentActivity) target);
                    return;
                } catch (IllegalStateException e) {
                    // Only the exact onSaveInstanceState message is tolerated, so a call made
                    // after state saving is silently dropped; any other IllegalStateException is
                    // rethrown.
                    if (!TextUtils.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        throw e;
                    }
                    return;
                }
        }
    }

    /**
     * Builds a type 2 task with error as its target; host is not kept.
     */
    public TaskRunnable(DialogHost host, PendingError error) {
        this.type = 2;
        this.target = error;
    }

    /**
     * Builds a type 14 task; message is not kept, so run shows the fixed text from its script
     * instead.
     */
    public TaskRunnable(StockDetailActivity activity, String message) {
        this.type = 14;
        this.target = activity;
    }
}
