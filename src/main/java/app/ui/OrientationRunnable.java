/*
 * Works in two steps on a StockDetailActivity's chart WebView. Mode 0 resizes the layout for the
 * configuration's orientation, then schedules a mode 1 instance on the WebView 300 ms later. Mode
 * 1 reloads the chart asset with the orientation encoded in the URL fragment. Both steps receive
 * the same Configuration, so they agree on the orientation.
 */
package app.ui;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import com.norteno.monitor.StockDetailActivity;

/**
 * Adapts the chart layout in StockDetailActivity to the current orientation
 * (mode 0) and reloads the chart page with an orientation hint (mode 1).
 */
public final class OrientationRunnable implements Runnable {

    public final StockDetailActivity activity;
    public final Configuration config;
    public final int mode; // 0 = rotate, 1 = load HTML

    public OrientationRunnable(StockDetailActivity activity, Configuration config, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.config = config;
    }

    @Override
    public void run() {
        if (mode == 0) {
            ViewGroup parent = (ViewGroup) activity.chartWebView.getParent();
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                activity.watchButton.setText("Full");
                // Hides every sibling of the WebView in its parent so the chart alone fills the
                // space; the portrait branch makes the same siblings visible again.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    if (child != activity.chartWebView) child.setVisibility(View.GONE);
                }
                ViewGroup.LayoutParams lp = activity.chartWebView.getLayoutParams();
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                activity.chartWebView.setLayoutParams(lp);
            } else {
                activity.watchButton.setText("Rotate");
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    if (child != activity.chartWebView) child.setVisibility(View.VISIBLE);
                }
                ViewGroup.LayoutParams lp = activity.chartWebView.getLayoutParams();
                // Portrait restores a fixed height of 400 dp, converted through the activity's dp
                // helper.
                lp.height = activity.dp(400);
                activity.chartWebView.setLayoutParams(lp);
            }
            // After layout pass, re-load HTML with correct orientation hint
            activity.chartWebView.postDelayed(new OrientationRunnable(activity, config, 1), 300);
            return;
        }
        // mode 1: re-load HTML asset
        boolean landscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
        try {
            // The installed version code goes into the query string, and the fragment carries ls=1
            // for landscape or ls=0 otherwise. For example, version 12 in landscape loads
            // chart.html?v=12#ls=1.
            int versionCode = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionCode;
            activity.chartWebView.loadUrl(
                    "file:///android_asset/chart.html?v=" + versionCode + "#ls=" + (landscape ? "1" : "0"));
        } catch (Exception ignored) {
            // If the package lookup throws, the WebView reloads the page it already shows, without
            // a fresh orientation hint.
            activity.chartWebView.reload();
        }
    }
}
