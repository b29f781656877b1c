/*
 * Shows a market scan dashboard. onCreate inflates the layout by name and binds ten text views and
 * a refresh button into public fields. It fills the title, button and status with localized
 * strings, then starts a FetchTask that is handed this activity. The click listener and the task
 * both receive the activity, so they can reach these widgets once onCreate has assigned them.
 */
package com.norteno.monitor;

import app.ui.AppUtils;
import app.ui.BaseActivity;
import app.ui.ClickActionListener;
import app.ui.FetchTask;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

public class MarketActivity extends BaseActivity {
    public TextView scanStatus, updateTime, totalScanned, candidateCount, positionLimit,
            pct5d, pct20d, signalDistribution, hotSectors, titleView;
    public Button refreshButton;
    /**
     * Resolves a resource by name at runtime, for example ("tv_title", "id"). Android returns 0
     * when no resource of that name and type exists.
     */
    public final int getResId(String name, String type) { return getResources().getIdentifier(name, type, getPackageName()); }

    /**
     * The cast truncates toward zero: at density 2.75, 6 dp gives 16.5 and returns 16.
     */
    public final int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResId("activity_market", "layout"));
        AppUtils.applyBottomTabBar(this, "monitor");

        titleView = (TextView) findViewById(getResId("tv_title", "id"));
        scanStatus = (TextView) findViewById(getResId("tv_scan_status", "id"));
        updateTime = (TextView) findViewById(getResId("tv_update_time", "id"));
        totalScanned = (TextView) findViewById(getResId("tv_total_scanned", "id"));
        candidateCount = (TextView) findViewById(getResId("tv_candidate_count", "id"));
        positionLimit = (TextView) findViewById(getResId("tv_position_limit", "id"));
        pct5d = (TextView) findViewById(getResId("tv_pct_5d", "id"));
        pct20d = (TextView) findViewById(getResId("tv_pct_20d", "id"));
        signalDistribution = (TextView) findViewById(getResId("tv_signal_distribution", "id"));
        hotSectors = (TextView) findViewById(getResId("tv_hot_sectors", "id"));
        refreshButton = (Button) findViewById(getResId("btn_refresh", "id"));
        refreshButton.setOnClickListener(new ClickActionListener(this, 3));

        // Set initial UI text
        titleView.setText(AppUtils.getLocalized(this, "market_title") + " " + AppUtils.getLocalized(this, "version"));
        refreshButton.setText(AppUtils.getLocalized(this, "market_scan"));
        scanStatus.setText(AppUtils.getLocalized(this, "market_loading"));

        // Started last, so every view field is already bound and the status already shows the
        // loading text when the task begins.
        new FetchTask(this, 4).execute(new Void[0]);
    }


}
