/*
 * Shows the support web page inside the app in a WebView. A top button is wired to
 * ClickActionListener with code 12, and the system back key steps back through the page history
 * before closing the screen.
 */
package com.norteno.monitor;

import app.ui.BaseActivity;
import app.ui.ClickActionListener;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

/**
 * Support page shown in a WebView.
 */
public class SupportActivity extends BaseActivity {

    public WebView webView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        // Back button
        Button btnBack = (Button) findViewById(R.id.btnBack);
        // The button is optional in the layout; when present, it shows the support title.
        if (btnBack != null) {
            btnBack.setText(R.string.support_title);
            btnBack.setOnClickListener(new ClickActionListener(this, 12));
        }

        // Set up WebView
        webView = (WebView) findViewById(R.id.webView);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);

        // Keep all navigation in-app (no external browser for sub-pages)
        webView.setWebViewClient(new WebViewClient());

        webView.loadUrl("https://app.example/support/");
    }

    @Override
    public final void onBackPressed() {
        // Back returns to the previous page while there is history, and it closes the activity
        // only from the first page loaded.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
