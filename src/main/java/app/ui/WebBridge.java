/*
 * Exposes the home web app's route hook to JavaScript as "NorthStarApp". The page calls route on
 * every hash change; such calls arrive off the UI thread, so route posts UiTaskRunnable mode 3,
 * which routes the main screen when its web view still shows an app page.
 */
package app.ui;

import android.webkit.JavascriptInterface;

import com.norteno.monitor.MainActivity;

public final class WebBridge {
    public final MainActivity activity;

    public WebBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void route(String url) {
        activity.runOnUiThread(new UiTaskRunnable(this, url, 3));
    }
}
