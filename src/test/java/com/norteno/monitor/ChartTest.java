/*
 * Tests the stock detail chart and ChartActivity by recording every script they evaluate in their
 * WebView and reading those calls back. RecordingWebView adds each script to a shared list, which
 * clear() empties before each test. mark() notes the list's size, and last() and call() find the
 * newest script with a given prefix at or after a mark. args() and bars() parse the JSON arguments
 * of a recorded call. Each test fires the bridge or WebViewClient callbacks the page would send,
 * then checks the loadData, level and structure calls that follow, along with scale buttons, timed
 * refresh, rotation and sign-in handling.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import app.ui.StockChartBridge;
import app.ui.ChartJsBridge;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChartTest.RecordingWebView.class)
public class ChartTest extends ScreenTestBase {
    /** Keeps every script the app hands to a WebView (Robolectric's WebView runs none). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it is shared by every test in the class. It is a synchronizedList, and last()
         * holds its lock while indexing through it.
         */
        static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Passing the call on keeps the base shadow's own behaviour for the script and its
            // callback.
            super.evaluateJavascript(script, callback);
        }
    }

    /** The last recorded script that starts with the call, waiting for it; null when none came. */
    static String call(String prefix, int after) throws InterruptedException {
        // The result of settle is ignored, so a script that never arrives makes call return null
        // here and the caller's assertion reports it.
        settle(() -> last(prefix, after) != null);
        return last(prefix, after);
    }

    static String last(String prefix, int after) {
        synchronized (RecordingWebView.scripts) {
            // Walks from the newest script down to index after, so the newest match wins and
            // scripts recorded before a mark() are ignored. For example, with after = 3, a
            // loadData( at index 2 left by the daily load is skipped.
            for (int i = RecordingWebView.scripts.size() - 1; i >= after; i--) {
                if (RecordingWebView.scripts.get(i).startsWith(prefix)) return RecordingWebView.scripts.get(i);
            }
        }
        return null;
    }

    /**
     * The index the next recorded script will take; passing it as after limits the search to
     * scripts sent from now on.
     */
    static int mark() {
        return RecordingWebView.scripts.size();
    }

    /** The arguments of a call written as name(arg, arg...), each a JS literal JSON can read. */
    static List<Object> args(String script) throws Exception {
        // Parsing starts just past the first '(' so that JSONTokener reads one argument per
        // nextValue. nextClean then returns the separator, and anything other than a comma,
        // normally the closing ')', ends the list. For loadData("[..]","240","AAPL") the result is
        // three strings.
        JSONTokener t = new JSONTokener(script.substring(script.indexOf('(') + 1));
        List<Object> out = new ArrayList<>();
        while (true) {
            out.add(t.nextValue());
            if (t.nextClean() != ',') return out;
        }
    }

    @Before
    public void clear() {
        // Prevents a script from an earlier test from satisfying a search that starts at 0.
        RecordingWebView.scripts.clear();
    }

    static JSONArray bars(String loadData) throws Exception {
        // The first loadData argument is itself a JSON string, so it is parsed a second time. The
        // bars come either as a bare array or as an object whose data field holds the array, and
        // both forms are accepted.
        Object data = new JSONTokener((String) args(loadData).get(0)).nextValue();
        return data instanceof JSONArray ? (JSONArray) data : ((JSONObject) data).getJSONArray("data");
    }

    @Test
    public void detailChartLoadsTheBarsOfTheChosenPeriod() throws Exception {
        StockDetailActivity a = detail("AAPL", "us");
        // The page URL arrives asynchronously, so the test waits for it before matching. The ls=0
        // fragment is the portrait form; the rotation test expects ls=1 in landscape.
        assertTrue(settle(() -> shadowOf(a.chartWebView).getLastLoadedUrl() != null));
        assertTrue(shadowOf(a.chartWebView).getLastLoadedUrl().matches("file:///android_asset/chart\\.html\\?v=\\d+#ls=0"));
        StockChartBridge bridge = (StockChartBridge) shadowOf(a.chartWebView).getJavascriptInterface("AndroidChart");
        // No page script runs, so the test calls the bridge's ready callback as the page would.
        // The screen must answer it with loadData.
        bridge.onChartReady();
        String daily = call("loadData(", 0);
        // Arguments 1 and 2 are the scale value and the symbol. The daily scale sends "240" and
        // 180 bars.
        assertEquals(List.of("240", "AAPL"), args(daily).subList(1, 3));
        assertEquals(180, bars(daily).length());

        // Without the mark, call would find the daily loadData still in the record.
        int m = mark();
        Button intraday = (Button) find(a, a.getString(R.string.detail_scale_intraday));
        intraday.performClick();
        String minutes = call("loadData(", m);
        assertEquals("5", args(minutes).get(1));
        // Intraday bars are stamped with a date and an hours:minutes time.
        assertTrue(bars(minutes).getJSONObject(0).getString("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // The chosen scale button shows a different text color from the daily one it replaced.
        assertEquals(0xFFD4AF37, intraday.getCurrentTextColor());
        assertEquals(0xFF666666, ((Button) find(a, a.getString(R.string.detail_scale_daily))).getCurrentTextColor());

        m = mark();
        click(a, a.getString(R.string.detail_scale_weekly));
        String weekly = call("loadData(", m);
        // The weekly scale sends "1200" and 52 bars.
        assertEquals("1200", args(weekly).get(1));
        assertEquals(52, bars(weekly).length());
    }

    @Test
    public void chartActivityLoadsBarsLevelsAndStructureAndRefreshesEveryTenSeconds() throws Exception {
        // A session is needed here because the structure overlay depends on one, as
        // structureOverlayFollowsTheToggleAndNeedsASession shows.
        TestBackend.signIn(app());
        ChartActivity a = open(ChartActivity.class, "stock_code", "AAPL", "stock_name", "Apple Inc.");
        assertEquals("Apple Inc.(AAPL)", ((android.widget.TextView) a.findViewById(R.id.tvChartTitle)).getText().toString());
        // Unlike the detail screen, ChartActivity loads the page without a version query or an ls
        // fragment.
        assertEquals("file:///android_asset/chart.html", shadowOf(a.webView).getLastLoadedUrl());
        ((ChartJsBridge) shadowOf(a.webView).getJavascriptInterface("AndroidChart")).onChartReady();
        String daily = call("loadData(", 0);
        assertEquals("240", args(daily).get(1));
        assertEquals(180, bars(daily).length());

        // Finishing the page load triggers the symbol, level, line and structure calls. Each JSON
        // payload arrives as a string argument and is parsed again.
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, "file:///android_asset/chart.html");
        assertEquals(List.of("AAPL"), args(call("setStockCode(", 0)));
        JSONObject sr = new JSONObject((String) args(call("setSrLevels(", 0)).get(0)).getJSONObject("data");
        assertTrue(sr.getJSONArray("support").length() + sr.getJSONArray("resistance").length() > 0);
        JSONObject dragon = new JSONObject((String) args(call("setDragonLines(", 0)).get(0)).getJSONObject("data");
        assertTrue(dragon.getJSONArray("lines").length() > 0);
        JSONObject structure = new JSONObject((String) args(call("loadStructure(", 0)).get(0));
        assertEquals("AAPL", structure.getString("symbol"));
        assertTrue(structure.getJSONArray("strokes").length() > 0);

        int m = mark();
        // Advancing the main looper by 10 seconds fires the timed refresh, which reloads the daily
        // scale with "240".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("240", args(call("loadData(", m)).get(1));

        m = mark();
        a.findViewById(R.id.btnWeek).performClick();
        assertEquals("1200", args(call("loadData(", m)).get(1));
        assertEquals(0xFFD4AF37, ((Button) a.findViewById(R.id.btnWeek)).getCurrentTextColor());
        m = mark();
        // After switching to weekly, 20 more seconds, a real sleep and a final idle still bring no
        // loadData. The timed refresh therefore sends nothing while weekly is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // The real sleep gives any work on other threads time to post its result before the last
        // idle runs it.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, last("loadData(", m));
    }

    @Test
    public void errorReplyShowsLoadFailed() throws Exception {
        // The test backend answers this code with an error, so the screen writes Load failed into
        // the page's loading element.
        ChartActivity a = open(ChartActivity.class, "stock_code", "ZZZZ");
        ((ChartJsBridge) shadowOf(a.webView).getJavascriptInterface("AndroidChart")).onChartReady();
        assertTrue(call("var el=document.getElementById('loading')", 0).contains("'Load failed'"));
    }

    @Test
    public void withoutACodeTheDefaultCodeIsChartedAndNamed() {
        // With no extras the screen charts its default code and builds the title from it, here
        // sz000690(000690).
        ChartActivity a = open(ChartActivity.class);
        assertEquals("sz000690(000690)", ((android.widget.TextView) a.findViewById(R.id.tvChartTitle)).getText().toString());
    }

    @Test
    public void structureOverlayFollowsTheToggleAndNeedsASession() throws Exception {
        TestBackend.signIn(app());
        StockDetailActivity a = detail("MSFT", "us");
        StockChartBridge bridge = (StockChartBridge) shadowOf(a.chartWebView).getJavascriptInterface("AndroidChart");
        assertTrue(settle(() -> shadowOf(a.chartWebView).getLastLoadedUrl() != null));
        // Page finish first sends the saved toggle state, which is false for a symbol with no
        // stored preference, followed by "en".
        shadowOf(a.chartWebView).getWebViewClient().onPageFinished(a.chartWebView, shadowOf(a.chartWebView).getLastLoadedUrl());
        assertEquals("window.setChanEnabled&&setChanEnabled(false,\"en\")", call("window.setChanEnabled", 0));
        bridge.onChanToggle(true);
        // Turning the overlay on saves the state per symbol as chan_<code> in chart_prefs and then
        // loads the structure.
        assertTrue(settle(() -> a.getSharedPreferences("chart_prefs", 0).getBoolean("chan_MSFT", false)));
        JSONObject structure = new JSONObject((String) args(call("loadStructure(", 0)).get(0));
        assertEquals("MSFT", structure.getString("symbol"));

        // Clearing app_auth drops the session, so the next toggle shows the load-failed toast and
        // opens the sign-in screen.
        app().getSharedPreferences("app_auth", 0).edit().clear().commit();
        bridge.onChanToggle(true);
        assertTrue(settle(() -> a.getString(R.string.chart_load_failed).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(AuthActivity.class.getName(), screen(started(a)));
    }

    @Test
    public void rotateGivesTheChartTheScreenAndFullChartOpensChartActivity() throws Exception {
        ActivityController<StockDetailActivity> c = openController(StockDetailActivity.class, "code", "AAPL", "market", "us");
        StockDetailActivity a = c.get();
        // Waits until every detail section is built so that the visibility snapshot covers the
        // whole page.
        assertTrue(settle(() -> find(a, "Key Stats") != null && find(a, "Latest News") != null
                && find(a, "Insider Activity") != null));
        // Records each child's visibility so the test can later prove that portrait restores the
        // page exactly.
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < a.contentContainer.getChildCount(); i++) shown.add(a.contentContainer.getChildAt(i).getVisibility());
        click(a, a.getString(R.string.detail_rotate));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        // Applies the landscape configuration that the request asked for, as the system would
        // after rotating.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange(new Configuration(app().getResources().getConfiguration()));
        // A condition that never holds makes settle wait out its whole limit of 1, letting posted
        // layout work run.
        TestBackend.settle(() -> false, 1);
        ViewGroup page = a.contentContainer;
        for (int i = 0; i < page.getChildCount(); i++) {
            // In landscape only the chart stays visible, and it fills the height.
            assertEquals(page.getChildAt(i) == a.chartWebView, page.getChildAt(i).getVisibility() == View.VISIBLE);
        }
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, a.chartWebView.getLayoutParams().height);
        assertTrue(shadowOf(a.chartWebView).getLastLoadedUrl().endsWith("#ls=1"));
        // In landscape the watch button reads Full, and clicking it asks for portrait again.
        assertEquals("Full", a.watchButton.getText().toString());
        a.watchButton.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());

        RuntimeEnvironment.setQualifiers("+port");
        c.configurationChange(new Configuration(app().getResources().getConfiguration()));
        TestBackend.settle(() -> false, 1);
        assertTrue(shadowOf(a.chartWebView).getLastLoadedUrl().endsWith("#ls=0"));
        // Back in portrait the chart returns to 400 dp and the ls=0 fragment, and every section
        // regains the visibility recorded earlier.
        assertEquals(a.dp(400), a.chartWebView.getLayoutParams().height);
        for (int i = 0; i < a.contentContainer.getChildCount(); i++) {
            assertEquals(shown.get(i).intValue(), a.contentContainer.getChildAt(i).getVisibility());
        }

        // The full-chart action opens ChartActivity with the code and a name.
        click(a, a.getString(R.string.detail_full_chart));
        Intent chart = started(a);
        assertEquals(ChartActivity.class.getName(), screen(chart));
        assertEquals("AAPL", chart.getStringExtra("stock_code"));
        assertNotNull(chart.getStringExtra("stock_name"));
    }
}
