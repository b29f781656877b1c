/*
 * Shows position data in a summary and a detail container and keeps it current. loadData starts a
 * FetchTask, guarded by the loading flag. scheduleRefresh runs a DelayedPostTask on a Timer every
 * 30 seconds. The timer exists only while the screen is in the foreground: it is cancelled in
 * onPause and onDestroy and recreated in onResume. addSectionTitle, addInfoLine, dp and
 * formatNumber help fill the containers.
 */
package com.norteno.monitor;

import app.ui.AppUtils;
import app.ui.BaseActivity;
import app.ui.ClickActionListener;
import app.ui.DelayedPostTask;
import app.ui.FetchTask;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;

public class PositionActivity extends BaseActivity {
    public LinearLayout containerPosSummary;
    public LinearLayout containerPosDetail;
    public TextView tvPosUpdated;
    public Button btnPosRefresh;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * loadData returns early while this is true. Nothing in this class sets it back to false.
     */
    public boolean loading = false;
    /**
     * Serves as both the first delay and the period, so the first timed run comes 30 seconds after
     * scheduling, not immediately.
     */
    private static final int REFRESH_MS = 30000;
    public Timer refreshTimer;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setTitle(AppUtils.getLocalized(this, "title_position"));
            setContentView(getResources().getIdentifier("activity_position", "layout", getPackageName()));
            AppUtils.applyBottomTabBar(this, "position");

            containerPosSummary = (LinearLayout) findViewById(getResources().getIdentifier("containerPosSummary", "id", getPackageName()));
            containerPosDetail = (LinearLayout) findViewById(getResources().getIdentifier("containerPosDetail", "id", getPackageName()));
            tvPosUpdated = (TextView) findViewById(getResources().getIdentifier("tvPosUpdated", "id", getPackageName()));
            btnPosRefresh = (Button) findViewById(getResources().getIdentifier("btnPosRefresh", "id", getPackageName()));

            btnPosRefresh.setText(R.string.refresh);
            btnPosRefresh.setOnClickListener(new ClickActionListener(this, 10));

            loadData();
            scheduleRefresh();
        } catch (Exception e) {
            // Any setup failure replaces the layout with a text view naming the exception, rather
            // than letting onCreate throw.
            android.util.Log.e("PositionActivity", "onCreate crash", e);
            android.widget.TextView tv = new android.widget.TextView(this);
            tv.setText("Load failed: " + e.getClass().getSimpleName() + "\n" + e.getMessage());
            tv.setPadding(60, 80, 60, 60);
            tv.setTextColor(0xFF00AA00);
            tv.setTextSize(14);
            setContentView(tv);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (refreshTimer != null) { refreshTimer.cancel(); refreshTimer = null; }
    }

    @Override
    public final void onResume() {
        super.onResume();
        loadData();
        scheduleRefresh();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (refreshTimer != null) { refreshTimer.cancel(); refreshTimer = null; }
    }

    /**
     * Cancelling first keeps at most one timer alive. A cancelled Timer cannot be scheduled again,
     * so a new one is created each time. Its task runs on the Timer's own background thread, and
     * fixed-rate scheduling runs late executions back to back to catch up.
     */
    public final void scheduleRefresh() {
        if (refreshTimer != null) { refreshTimer.cancel(); refreshTimer.purge(); }
        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(new DelayedPostTask(this, 3), REFRESH_MS, REFRESH_MS);
    }

    public final void loadData() {
        if (loading) return;
        loading = true;
        new FetchTask(this, 8).execute(new Void[0]);
    }

    public final void addSectionTitle(LinearLayout container, String title) {
        TextView tv = new TextView(this);
        tv.setText(title);
        tv.setTextSize(15);
        tv.setTextColor(0xFFD4AF37);
        tv.setPadding(0, dp(10), 0, dp(6));
        container.addView(tv);
    }

    public final void addInfoLine(LinearLayout container, String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(0xFF999999);
        tv.setTextSize(13);
        tv.setPadding(0, dp(4), 0, dp(4));
        container.addView(tv);
    }

    public final int dp(int px) {
        return (int)(px * getResources().getDisplayMetrics().density);
    }

    /**
     * Whole values print without decimals and others with two: 5.0 gives "5", 5.256 gives "5.26".
     * The long cast saturates for huge values and maps NaN to 0, so neither compares equal, and
     * both take the formatted branch.
     */
    public static String formatNumber(double d) {
        long l = (long) d;
        return (d == l) ? String.valueOf(l) : String.format("%.2f", d);
    }
}
