/*
 * Tests the main shell activity that hosts the web app: the exchange of the session with the page,
 * the loading bar and offline panel, tab selection that follows page routes, link handling and
 * back navigation. pageFinished fires the client's load-finished hook and returns the callback of
 * the script the app ran. Each session test answers that callback with a value built by session(),
 * in the form the page would return it. request() builds the WebResourceRequest the client
 * callbacks take.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;
import app.ui.AppUtils;
import app.ui.WebBridge;
import java.lang.reflect.Proxy;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The home shell. Robolectric's WebView runs no JavaScript: the page's answers are handed to the
 * callbacks the app registered, in the JSON form evaluateJavascript delivers them.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends ScreenTestBase {
    /**
     * The start URL of the shell, whose route selects the first tab.
     */
    private static final String RANK = "https://app.stockwatch.example/m/#/rank";

    /** The page finished loading; returns the callback of the last script the app ran in it. */
    @SuppressWarnings("unchecked")
    private static ValueCallback<String> pageFinished(MainActivity a, String url) {
        ShadowWebView web = shadowOf(a.webView);
        web.getWebViewClient().onPageFinished(a.webView, url);
        return web.getLastEvaluatedJavascriptCallback();
    }

    /** What the page's session read-back script returns for this localStorage. */
    private static String session(String token, String email) {
        // Builds the JSON array [token, email] with JSON null for absent values, then quotes the
        // array as a JSON string because an evaluated script's result is delivered in that form.
        // For example, session(null, null) yields "[null,null]" with its inner quotes escaped.
        return JSONObject.quote(new JSONArray().put(token == null ? JSONObject.NULL : token)
                .put(email == null ? JSONObject.NULL : email).toString());
    }

    @Test
    public void signedInSessionIsPushedAndReadBack() throws Exception {
        String email = TestBackend.signIn(app());
        String token = AppUtils.getAuthToken(app());
        MainActivity a = open(MainActivity.class);
        assertEquals(RANK, shadowOf(a.webView).getLastLoadedUrl());

        ValueCallback<String> push = pageFinished(a, RANK);
        String script = shadowOf(a.webView).getLastEvaluatedJavascript();
        // The push script must carry both values as quoted JSON strings.
        assertTrue(script.contains(JSONObject.quote(token)) && script.contains(JSONObject.quote(email)));
        // The page's set answer marks the token synced and reloads once, and a second set must not
        // reload again.
        push.onReceiveValue("\"set\"");
        assertTrue(a.tokenSynced);
        assertEquals(1, shadowOf(a.webView).getReloadInvocations());
        push.onReceiveValue("\"set\"");
        assertEquals(1, shadowOf(a.webView).getReloadInvocations());

        // After the reload the page's session is read back: the same one changes nothing.
        pageFinished(a, RANK).onReceiveValue(session(token, email));
        assertEquals(token, AppUtils.getAuthToken(a));
        assertFalse(a.isFinishing());

        // The user logged out in the page: the app drops its session and asks for a sign-in.
        pageFinished(a, RANK).onReceiveValue(session(null, null));
        assertNull(AppUtils.getAuthToken(a));
        assertEquals(AuthActivity.class.getName(), screen(started(a)));
        assertTrue(a.isFinishing());
    }

    @Test
    public void signedOutAppTakesThePageSessionOrSignsIn() throws Exception {
        MainActivity a = open(MainActivity.class);
        // Signs in only to obtain a valid token, then clears app_auth so that the app starts
        // signed out.
        TestBackend.signIn(a);
        String token = AppUtils.getAuthToken(a);
        a.getSharedPreferences("app_auth", Context.MODE_PRIVATE).edit().clear().commit();

        // The page holds a session of its own: the app keeps it and loads its entitlement.
        pageFinished(a, RANK).onReceiveValue(session(token, "page@mail.example"));
        assertEquals(token, AppUtils.getAuthToken(a));
        assertEquals("page@mail.example", a.getSharedPreferences("app_auth", Context.MODE_PRIVATE).getString("user_email", null));
        // The entitlement is fetched in the background, so the test waits until its status is
        // saved.
        assertTrue(settle(() -> a.getSharedPreferences("app_entitlement", Context.MODE_PRIVATE).contains("status")));
        assertFalse(a.isFinishing());

        // Neither holds one: sign in.
        a.getSharedPreferences("app_auth", Context.MODE_PRIVATE).edit().clear().commit();
        pageFinished(a, RANK).onReceiveValue(session(null, null));
        assertEquals(AuthActivity.class.getName(), screen(started(a)));
        assertTrue(a.isFinishing());
    }

    @Test
    public void progressAndOfflinePanelWithRetry() {
        MainActivity a = open(MainActivity.class);
        ShadowWebView web = shadowOf(a.webView);
        // Progress below 100 shows the bar with that value, and 100 hides it.
        web.getWebChromeClient().onProgressChanged(a.webView, 40);
        assertEquals(View.VISIBLE, a.progressBar.getVisibility());
        assertEquals(40, a.progressBar.getProgress());
        web.getWebChromeClient().onProgressChanged(a.webView, 100);
        assertEquals(View.GONE, a.progressBar.getVisibility());

        WebViewClient client = web.getWebViewClient();
        // A failed sub-resource request leaves the panel hidden. A main-frame failure shows the
        // panel once the page finishes.
        client.onReceivedError(a.webView, request("https://app.stockwatch.example/m/app.css", false), null);
        assertEquals(View.GONE, a.offlineLayout.getVisibility());
        client.onReceivedError(a.webView, request(RANK, true), null);
        client.onPageFinished(a.webView, RANK);
        assertEquals(View.VISIBLE, a.offlineLayout.getVisibility());

        // Retry hides the panel and reloads once.
        a.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.GONE, a.offlineLayout.getVisibility());
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void tabsLinksAndBack() {
        MainActivity a = open(MainActivity.class);
        ShadowWebView web = shadowOf(a.webView);
        // The tab bar's first three children are the rank, signals and sectors tabs, in that
        // order.
        TextView rank = (TextView) a.tabBar.getChildAt(0), signals = (TextView) a.tabBar.getChildAt(1),
                sectors = (TextView) a.tabBar.getChildAt(2);
        assertTrue(rank.isSelected());

        signals.performClick();
        assertEquals("https://app.stockwatch.example/m/#/signals", web.getLastLoadedUrl());
        assertTrue(signals.isSelected() && !rank.isSelected());
        // The page changed its route itself (hash hook, then the history update).
        new WebBridge(a).route("https://app.stockwatch.example/m/#/sectors?from=rank");
        // The bridge's route takes effect only after the main looper runs.
        ShadowLooper.idleMainLooper();
        assertTrue(sectors.isSelected() && !signals.isSelected());
        web.getWebViewClient().doUpdateVisitedHistory(a.webView, "https://app.stockwatch.example/m/#/rank", false);
        assertTrue(rank.isSelected() && !sectors.isSelected());

        WebViewClient client = web.getWebViewClient();
        // A route on the app's own host stays in the WebView. The payment approve path opens
        // SubscribeActivity for result with code 2042 and reloads when it returns OK. An outside
        // host opens externally with ACTION_VIEW.
        assertFalse(client.shouldOverrideUrlLoading(a.webView, request("https://app.stockwatch.example/m/#/signals", true)));
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("https://app.stockwatch.example/app/paypal/approve?id=1", true)));
        ShadowActivity.IntentForResult pay = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SubscribeActivity.class.getName(), screen(pay.intent));
        assertEquals(2042, pay.requestCode);
        shadowOf(a).receiveResult(pay.intent, Activity.RESULT_OK, null);
        assertEquals(1, web.getReloadInvocations());
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("https://www.example.org/page", true)));
        Intent out = started(a);
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://www.example.org/page", out.getDataString());

        // With page history, back goes back in the page. Without history, and when the activity is
        // not the task root, back finishes the activity.
        web.setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(a.isFinishing());
        web.setCanGoBack(false);
        shadowOf(a).setIsTaskRoot(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** A request for url; the app reads only its URL and whether it is the main frame. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url)
                        : method.getName().equals("isForMainFrame") ? mainFrame : null);
    }
}
