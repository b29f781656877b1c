/*
 * One WebViewClient shared by three screens and chosen by kind. Kind 0 casts host to ChartActivity
 * and kind 1 to MainActivity; in onPageFinished every other kind is StockDetailActivity. A kind
 * that doesn't match the host's class therefore throws ClassCastException on the first callback.
 * For charts it pushes the stock code into the loaded page and starts background fetches. For the
 * main screen it injects CSS and a hash-change hook, syncs the session, keeps the offline view in
 * step with load errors and routes URL changes. The chart and detail screens open http links in an
 * external app.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norteno.monitor.ChartActivity;
import com.norteno.monitor.MainActivity;
import com.norteno.monitor.StockDetailActivity;
import com.norteno.monitor.SubscribeActivity;

import org.json.JSONObject;

// By kind, handles page loads, routing and external links of the chart page, the main page and
// the stock detail page
public final class AppWebViewClient extends WebViewClient {
    public final int kind;
    public final BaseActivity host;

    public AppWebViewClient(BaseActivity host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        switch (kind) {
            case 0:
                super.onPageFinished(view, url);
                ChartActivity activity = (ChartActivity) host;
                // Nothing is injected or fetched when stockCode is null or empty.
                if (activity.stockCode != null && !activity.stockCode.isEmpty()) {
                    // Strips exchange prefixes before handing the bare code to the page, e.g.
                    // "sh600000" becomes "600000"; replace removes every occurrence, not only a
                    // leading one.
                    String code = activity.stockCode.replace("sz", "").replace("sh", "").replace("bj", "");
                    // JSONObject.quote makes the code a quoted, escaped JavaScript string literal,
                    // so its characters can't break the call expression.
                    view.evaluateJavascript("setStockCode(" + org.json.JSONObject.quote(code) + ")", null);
                    // Two ChartTask jobs, modes 1 and 2, start on separate threads with no
                    // ordering between them.
                    new Thread(new ChartTask(activity, 1)).start();
                    new Thread(new ChartTask(activity, 2)).start();
                    // This second cleanup removes only sz and sh, then trims and upper-cases, e.g.
                    // "sz000001" gives "000001".
                    String cleanCode = activity.stockCode
                            .replace("sz", "")
                            .replace("sh", "")
                            .trim().toUpperCase();
                    // A code that fails the 1 to 10 character pattern leaves the switch here, so
                    // the ActivityTask below never starts; the two ChartTask threads have already
                    // been launched.
                    if (!cleanCode.matches("[A-Z0-9.-]{1,10}")) break;
                    // The first configured locale's language code, e.g. "en", goes to the task
                    // together with the cleaned code.
                    String appLang = activity.getResources()
                            .getConfiguration().getLocales().get(0).getLanguage();
                    new Thread(new ActivityTask(activity, cleanCode, appLang,
                            0)).start();
                }
                break;
            case 1: {
                MainActivity webFinishedActivity = (MainActivity) host;
                // onReceivedError sets ready to true; while it is still false, a finished load
                // hides the offline view.
                if (!webFinishedActivity.ready) {
                    webFinishedActivity.offlineLayout.setVisibility(android.view.View.GONE);
                }
                Uri pageUri = Uri.parse(url);
                // CSS, the route hook and the session work are applied only to pages isAppUrl
                // accepts; other pages are left untouched.
                if (MainActivity.isAppUrl(pageUri)) {
                    // Adds a stylesheet that hides #tabs and zeroes the --tab variable, and tags
                    // the root element with a class; the style element's id keeps this to once per
                    // document.
                    webFinishedActivity.webView.evaluateJavascript(
                            "(function(){if(document.getElementById('ns-shell-css'))return;" +
                            "var s=document.createElement('style');s.id='ns-shell-css';" +
                            "s.textContent=" + org.json.JSONObject.quote("#tabs{display:none!important}:root{--tab:0px!important}") + ";" +
                            "(document.head||document.documentElement).appendChild(s);" +
                            "document.documentElement.classList.add('ns-app-shell');})()", null);
                    // A window flag keeps the hashchange listener from being added twice when the
                    // same document finishes again; each hash change is reported to the native
                    // route bridge, and errors there are swallowed in JavaScript.
                    webFinishedActivity.webView.evaluateJavascript(
                            "(function(){if(window.__nsRouteHook)return;window.__nsRouteHook=1;" +
                            "window.addEventListener('hashchange',function(){try{NorthStarApp.route(location.href)}catch(e){}});})()", null);
                    // Until tokenSynced is set the session is injected into the page; after that
                    // the stored token is only read back, with a null callback.
                    if (!webFinishedActivity.tokenSynced) {
                        webFinishedActivity.injectSession();
                    } else {
                        webFinishedActivity.readStoredToken(null);
                    }
                    String path = pageUri.getPath();
                    // A path outside /m/, or no path at all, clears the tab highlight by passing
                    // an empty name.
                    if (path == null || !path.startsWith("/m/")) {
                        webFinishedActivity.highlightTab("");
                    }
                }
                break;
            }
            default:
                super.onPageFinished(view, url);
                StockDetailActivity stockActivity = (StockDetailActivity) host;
                // Only the chart WebView gets this setup; a finished load in any other WebView
                // using this client does nothing here.
                if (view == stockActivity.chartWebView) {
                    String symbol = stockActivity.chartSymbol;
                    view.evaluateJavascript("setStockCode(" + JSONObject.quote(symbol) + ")", null);
                    String langCode = stockActivity.getResources().getConfiguration().getLocales().get(0).getLanguage();
                    // The flag is stored under a per-chart key and reads as false when absent.
                    boolean chanEnabled = stockActivity.getSharedPreferences("chart_prefs", Context.MODE_PRIVATE)
                            .getBoolean(stockActivity.buildChartKey(), false);
                    // The window.setChanEnabled&& guard turns the call into a no-op when the page
                    // doesn't define that function.
                    view.evaluateJavascript(
                            "window.setChanEnabled&&setChanEnabled("
                            + chanEnabled + ","
                            + JSONObject.quote(langCode) + ")", null);
                    // A render at currentScale is requested first, then the chart data fetch
                    // begins.
                    stockActivity.requestChartRender(stockActivity.currentScale);
                    StockDetailActivity.fetchChartData(stockActivity, false);
                    break;
                }
                break;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        switch (kind) {
            case 0:
                // Any URL starting with "http", https included, goes to an external viewer and is
                // not loaded here; other schemes return false and load in the WebView.
                if (url != null && url.startsWith("http")) {
                    ChartActivity activity = (ChartActivity) host;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(intent);
                    return true;
                }
                return false;
            default:
                // For kinds 0 and 2 the request overload below defers to super, which calls this
                // string overload, so their link handling lives in the branches here.
                return super.shouldOverrideUrlLoading(view, url);
            case 2:
                if (url != null && url.startsWith("http")) {
                    StockDetailActivity stockActivity = (StockDetailActivity) host;
                    try {
                        // Unlike kind 0, a failure to start the viewer, for example when no app
                        // handles the link, is swallowed, and the URL still counts as handled.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        stockActivity.startActivity(intent);
                    } catch (Exception ignored) {}
                    return true;
                }
                return false;
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        switch (kind) {
            case 1:
                // Every history update on the main screen, hash changes included, passes the new
                // URL to routeTo.
                MainActivity.routeTo((MainActivity) host, url);
                break;
            default:
                super.doUpdateVisitedHistory(view, url, isReload);
                break;
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        switch (kind) {
            case 1:
                // Only a failed main document shows the offline view; failed sub-resources are
                // ignored. Setting ready also stops the next onPageFinished from hiding that view
                // again.
                if (request.isForMainFrame()) {
                    MainActivity activity = (MainActivity) host;
                    activity.ready = true;
                    activity.offlineLayout.setVisibility(android.view.View.VISIBLE);
                }
                break;
            default:
                super.onReceivedError(view, request, error);
                break;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        boolean handled = false;
        switch (kind) {
            case 1:
                Uri uri = request.getUrl();
                if (MainActivity.isAppUrl(uri)) {
                    // A null path becomes an empty string so the prefix checks can't throw.
                    String path = uri.getPath() == null ? "" : uri.getPath();
                    // The two payment path prefixes, with or without /app, open SubscribeActivity
                    // for result with request code 2042 instead of loading in the WebView.
                    if (path.startsWith("/app/paypal") || path.startsWith("/paypal")) {
                        MainActivity activity = (MainActivity) host;
                        activity.startActivityForResult(new Intent(activity, SubscribeActivity.class), 2042);
                        handled = true;
                    }
                } else {
                    // Plain-http links to this one host reload in this WebView over https; every
                    // other non-app link is passed to openExternal.
                    if ("http".equals(uri.getScheme()) && "portal.example".equalsIgnoreCase(uri.getHost())) {
                        view.loadUrl(uri.buildUpon().scheme("https").build().toString());
                        handled = true;
                    } else {
                        MainActivity mainActivity = (MainActivity) host;
                        mainActivity.openExternal(uri);
                        handled = true;
                    }
                }
                break;
            default:
                return super.shouldOverrideUrlLoading(view, request);
        }
        // Other app URLs leave handled false, so the WebView loads them itself.
        return handled;
    }
}
