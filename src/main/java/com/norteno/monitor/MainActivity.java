/*
 * The home screen: a WebView shell around the web app at app.stockwatch.example/m/. The page's own
 * tab bar is hidden by AppWebViewClient, so a native row of tabs built from the tabs table switches
 * the page's hash route, and routeTo keeps the highlight in step with the page. A thin bar shows
 * page progress, and a main-frame load error shows the offline panel, whose retry reloads. The
 * native sign-in and the page's are kept in step: injectSession pushes the stored token into the
 * page, and readStoredToken reads the page's back. Payment pages return here on request 2042,
 * file uploads on request 2041. At start MainTask 2 checks for a newer version.
 */
package com.norteno.monitor;

import app.ui.AppUtils;
import app.ui.AppWebViewClient;
import app.ui.AuthCallback;
import app.ui.BackCallbackCompat;
import app.ui.BackNavigationCallback;
import app.ui.BaseActivity;
import app.ui.ClickHandler;
import app.ui.DownloadHandler;
import app.ui.InputDialogClickListener;
import app.ui.MainTask;
import app.ui.MainWebChromeClient;
import app.ui.ResultHandler;
import app.ui.WebBridge;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * The native tabs in display order: the key, which is also the page's hash route and names the
     * label string "main_tab_" + key, and the URL the tab loads. The first tab is the start page.
     */
    public static final String[][] tabs = {
            {"rank", "https://app.stockwatch.example/m/#/rank"},
            {"signals", "https://app.stockwatch.example/m/#/signals"},
            {"sectors", "https://app.stockwatch.example/m/#/sectors"}
    };

    public WebView webView;
    public View offlineLayout;
    public ProgressBar progressBar;
    public LinearLayout tabBar;
    /** Pending page file chooser, answered in onActivityResult for request 2041. */
    public ValueCallback<Uri[]> fileChooserCallback;
    /** Set while a main-frame load error is shown, so the next finished load keeps the panel up. */
    public boolean ready = false;
    /** Set once the page holds the same session as the app. */
    public boolean tokenSynced = false;
    /** Set by the first "set" answer, so a freshly pushed session reloads the page only once. */
    public boolean loginPending = false;
    /** The last token read back from the page and saved. */
    public String lastToken;

    /**
     * True for pages of the app's own web host over https; only those get the injected CSS,
     * session and route hook, cookies on downloads, and the payment hand-off.
     */
    public static boolean isAppUrl(Uri uri) {
        return "https".equals(uri.getScheme()) && "app.stockwatch.example".equalsIgnoreCase(uri.getHost());
    }

    /**
     * Highlights the tab of the page's current hash route, e.g. ".../m/#/signals?x=1" marks
     * "signals". A route that is no tab, or a page outside /m/, clears the highlight.
     */
    public static void routeTo(MainActivity activity, String url) {
        Uri uri = Uri.parse(url);
        if (!isAppUrl(uri)) {
            return;
        }
        String path = uri.getPath();
        String fragment = uri.getFragment();
        String[] route = fragment == null ? new String[0] : fragment.split("[/?]");
        boolean inApp = path != null && path.startsWith("/m/") && route.length > 1;
        activity.highlightTab(inApp ? route[1] : "");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("activity_main", "layout", getPackageName()));

        webView = (WebView) findViewById(idOf("webView"));
        progressBar = (ProgressBar) findViewById(idOf("progressBar"));
        offlineLayout = findViewById(idOf("offlineLayout"));
        findViewById(idOf("btnRetry")).setOnClickListener(new ClickHandler(1, this));

        tabBar = (LinearLayout) findViewById(idOf("mainTabs"));
        for (String[] tab : tabs) {
            TextView tabView = new TextView(this);
            tabView.setText(getResources().getIdentifier("main_tab_" + tab[0], "string", getPackageName()));
            tabView.setTextSize(14);
            tabView.setGravity(Gravity.CENTER);
            tabView.setPadding(0, dp(10), 0, dp(10));
            tabView.setOnClickListener(new InputDialogClickListener(this, tab[0], 2));
            tabBar.addView(tabView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        highlightTab(tabs[0][0]);
        AppUtils.applyBottomTabBar(this, "monitor");

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // The page keeps its session in localStorage, which needs DOM storage.
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new AppWebViewClient(this, 1));
        webView.setWebChromeClient(new MainWebChromeClient(this));
        webView.setDownloadListener(new DownloadHandler(this));
        webView.addJavascriptInterface(new WebBridge(this), "NorthStarApp");
        webView.loadUrl(tabs[0][1]);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackCallbackCompat.registerBackCallback(getOnBackInvokedDispatcher(), new BackNavigationCallback(this, 1));
        }

        new Thread(new MainTask(this, 2)).start();
    }

    /**
     * Pushes the stored token into the page. The script answers "same" when the page already
     * holds it and "set" when it was written, and ResultHandler reloads the page once after a
     * "set". Without a stored token the page's own session is read back instead, and a page with
     * none sends the user to sign in (MainTask 0).
     */
    public final void injectSession() {
        String token = AppUtils.getAuthToken(this);
        if (token == null || token.isEmpty()) {
            readStoredToken(new MainTask(this, 0));
            return;
        }
        String email = getSharedPreferences("app_auth", MODE_PRIVATE).getString("user_email", "");
        webView.evaluateJavascript("(function(){var t=" + JSONObject.quote(token) + ";"
                + "if(localStorage.getItem('auth_token')===t)return 'same';"
                + "localStorage.setItem('auth_token',t);"
                + "localStorage.setItem('auth_email'," + JSONObject.quote(email) + ");"
                + "return 'set';})()", new ResultHandler(this));
    }

    /**
     * Reads the page's session as a JSON text [token, email] and hands it to AuthCallback, which
     * saves a new token, or runs onDone when the page has none.
     */
    public final void readStoredToken(MainTask onDone) {
        webView.evaluateJavascript(
                "JSON.stringify([localStorage.getItem('auth_token'),localStorage.getItem('auth_email')])",
                new AuthCallback(this, onDone));
    }

    /** Marks the tab with this key in gold and the others in grey; "" clears them all. */
    public final void highlightTab(String name) {
        for (int i = 0; i < tabs.length; i++) {
            TextView tabView = (TextView) tabBar.getChildAt(i);
            boolean current = tabs[i][0].equals(name);
            tabView.setSelected(current);
            tabView.setTextColor(current ? Color.parseColor("#D4AF37") : Color.parseColor("#8A8A99"));
        }
    }

    /** Loads the page of the tab with this key and marks it; an unknown key does nothing. */
    public final void navigateToTab(String key) {
        for (String[] tab : tabs) {
            if (tab[0].equals(key)) {
                webView.loadUrl(tab[1]);
                highlightTab(key);
                return;
            }
        }
    }

    /** Opens a link outside the app; with no app to handle it, a toast says so. */
    public final void openExternal(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.main_open_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Back steps back through the page history first. On the first page the screen finishes when
     * something lies beneath it, and as the task's root it moves the task to the background.
     */
    public final void handleBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else if (!isTaskRoot()) {
            finish();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public final void onBackPressed() {
        handleBack();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2041) {
            // A cancelled chooser parses to null, which tells the page no file was picked.
            if (fileChooserCallback != null) {
                fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                fileChooserCallback = null;
            }
        } else if (requestCode == 2042) {
            // Back from the subscription screen: refresh the entitlement and the page.
            new Thread(new MainTask(this, 3)).start();
            webView.reload();
        }
    }

    public final int idOf(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    public final int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
