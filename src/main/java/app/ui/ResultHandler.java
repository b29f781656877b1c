/*
 * Interprets the string an injected script returns to MainActivity's WebView. A quoted "same" only
 * marks the token synced, while "set" also reloads the page, guarded by loginPending.
 */
package app.ui;

import android.webkit.ValueCallback;

import com.norteno.monitor.MainActivity;

/**
 * ValueCallback that handles WebView evaluateJavascript results from MainActivity.
 *
 * - "same": marks the token as synced
 * - "set": on the first occurrence, marks the token as synced and reloads the page once
 */
public final class ResultHandler implements ValueCallback<String> {

    public final MainActivity activity;

    public ResultHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(String result) {
        MainActivity act = activity;
        // evaluateJavascript delivers results JSON-encoded, so a script string arrives wrapped in
        // quotes; hence the escaped literals.
        if ("\"same\"".equals(result)) {
            act.tokenSynced = true;
            return;
        }
        if (!"\"set\"".equals(result)) return;
        if (act.loginPending) return;
        act.loginPending = true;
        act.tokenSynced = true;
        if (act.webView != null) act.webView.reload();
    }
}
