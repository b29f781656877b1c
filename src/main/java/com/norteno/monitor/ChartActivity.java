/*
 * Shows a chart for one stock code in a WebView that loads a local HTML page, with a JavaScript
 * bridge registered under the name AndroidChart. The code and display name come from intent
 * extras. Three period buttons share the ChartRangeClickListener type, each with its own index and
 * all three buttons, so the colors can be switched with highlightButton. scheduleRefresh keeps a
 * single ChartTask pending on the main-thread handler 10 seconds ahead, and onDestroy removes it;
 * evalScript runs a KlineLoader on a new thread.
 */
package com.norteno.monitor;

import app.ui.BaseActivity;
import app.ui.ChartJsBridge;
import app.ui.ChartRangeClickListener;
import app.ui.ChartTask;
import app.ui.ClickActionListener;
import app.ui.KlineLoader;
import app.ui.AppWebViewClient;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class ChartActivity extends BaseActivity {
    public String stockCode;
    public String stockName;
    /**
     * The initial "5" is replaced by "240" in onCreate before the page loads.
     */
    public String period = "5";
    public WebView webView;

    public final Handler handler;
    public ChartTask refreshRunnable;

    public ChartActivity() {
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("activity_chart", "layout", getPackageName()));
        stockCode = getIntent().getStringExtra("stock_code");
        stockName = getIntent().getStringExtra("stock_name");
        if (stockCode == null) {
            // Fallback: try the "code" extra
            stockCode = getIntent().getStringExtra("code");
        }
        // If neither extra gives a non-empty code, a fixed default code is used.
        if (stockCode == null || stockCode.isEmpty()) {
            stockCode = "sz000690";
        }
        // The name falls back to the code as it was read from the stock_code or code extra, or to
        // the default code.
        if (stockName == null || stockName.isEmpty()) {
            stockName = stockCode;
        }

        // Bare six-digit codes get a market prefix: those starting with 6, 9 or 51 get "sh", all
        // others get "sz". So "600519" becomes "sh600519", "510300" becomes "sh510300" and
        // "500000" becomes "sz500000"; codes that are already prefixed or have another length are
        // left as they are.
        if (stockCode.length() == 6 && !stockCode.startsWith("sh") && !stockCode.startsWith("sz")) {
            if (stockCode.startsWith("6") || stockCode.startsWith("9") || stockCode.startsWith("51")) {
                stockCode = "sh" + stockCode;
            } else {
                stockCode = "sz" + stockCode;
            }
        }

        getIntent().getStringExtra("market");

        // Back button
        findViewById(getResources().getIdentifier("btnBack", "id", getPackageName())).setOnClickListener(new ClickActionListener(this, 1));

        // Title
        TextView tvTitle = findViewById(getResources().getIdentifier("tvChartTitle", "id", getPackageName()));
        // Every "sz" and "sh" is stripped for display, so "sz000690" shows as "Name(000690)".
        if (tvTitle != null) tvTitle.setText(stockName + "(" + stockCode.replace("sz","").replace("sh","") + ")");

        // Period buttons
        Button btnMin = findViewById(getResources().getIdentifier("btnMin", "id", getPackageName()));
        Button btnDay = findViewById(getResources().getIdentifier("btnDay", "id", getPackageName()));
        Button btnWeek = findViewById(getResources().getIdentifier("btnWeek", "id", getPackageName()));

        btnMin.setOnClickListener(new ChartRangeClickListener(this,  btnMin, btnDay, btnWeek, 0));
        btnDay.setOnClickListener(new ChartRangeClickListener(this,  btnMin, btnDay, btnWeek, 1));
        btnWeek.setOnClickListener(new ChartRangeClickListener(this,  btnMin, btnDay, btnWeek, 2));
        webView = findViewById(getResources().getIdentifier("webView", "id", getPackageName()));
        // JavaScript must be on for the page script and for the bridge registered below; file
        // pages get no file-URL or cross-origin access.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.setWebViewClient(new AppWebViewClient(this, 0));
        webView.setWebChromeClient(new WebChromeClient());
        webView.addJavascriptInterface(new ChartJsBridge(this), "AndroidChart");

        // Default selected button
        period = "240";
        // period and the highlighted day button are set together, so the page opens on 240 with
        // the day button shown gold.
        highlightButton(btnMin, btnDay, btnWeek, btnDay);
        webView.loadUrl("file:///android_asset/chart.html");
        scheduleRefresh();
    }
    public static void highlightButton(Button minButton, Button dayButton, Button weekButton, Button selectedButton) {
        // All three buttons are reset to grey before the chosen one turns gold, so exactly one
        // stays highlighted even if it was already selected.
        minButton.setTextColor(0xFF666666);
        dayButton.setTextColor(0xFF666666);
        weekButton.setTextColor(0xFF666666);
        selectedButton.setTextColor(0xFFD4AF37);
    }

    public final void evalScript(final String script) {
        // Nothing is started while webView is null, which is the case before onCreate assigns it.
        if (webView == null) return;
        new Thread(new KlineLoader(this, script, 1)).start();
    }

    public final void scheduleRefresh() {
        // Any pending task is removed first, so only one refresh is ever queued on the handler.
        if (this.refreshRunnable != null) {
            this.handler.removeCallbacks(this.refreshRunnable);
            this.refreshRunnable = null;
        }
        this.refreshRunnable = new ChartTask(this, 3);
        // The task is posted once, 10 seconds out; this method itself does not repeat it.
        this.handler.postDelayed(this.refreshRunnable, 10000L);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Removing the pending task keeps it from running after destruction, and destroy then
        // releases the WebView.
        if (this.refreshRunnable != null) {
            this.handler.removeCallbacks(this.refreshRunnable);
            this.refreshRunnable = null;
        }
        if (this.webView != null) {
            this.webView.destroy();
        }
    }
}
