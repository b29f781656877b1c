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
        // evaluateJavascript delivers results JSON-encoded, so a script string arrives wrapped in
        // quotes; hence the escaped literals.
        if ("\"same\"".equals(result)) {
            activity.tokenSynced = true;
            return;
        }
        if (!"\"set\"".equals(result)) return;
        if (activity.loginPending) return;
        activity.loginPending = true;
        activity.tokenSynced = true;
        if (activity.webView != null) activity.webView.reload();
    }
}
