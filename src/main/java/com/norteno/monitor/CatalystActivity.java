/*
 * Builds a screen with status, catalyst and judgment sections, a refresh button and a date label,
 * all looked up by resource name at runtime. Data is requested through loadData, which starts a
 * FetchTask with this activity and index 1. That happens on create, on every resume, and every 30
 * seconds from a Timer whose DelayedPostTask also gets index 1. addHeader, addText and dp are
 * helpers for appending rows to a container. If any setup step throws, the whole layout is
 * replaced by a plain error message.
 */
package com.norteno.monitor;

import app.ui.BaseActivity;
import app.ui.ClickActionListener;
import app.ui.DelayedPostTask;
import app.ui.FetchTask;
import app.ui.AppUtils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;

public class CatalystActivity extends BaseActivity {
    private static final String TAG = "CatalystActivity";

    public LinearLayout statusContainer;
    public LinearLayout catalystsContainer;
    public LinearLayout judgmentContainer;
    public Button refreshButton;
    public TextView dateText;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Timer refreshTimer;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getIdentifier returns 0 for an unknown name, so a missing view leaves its field null and
        // the calls below throw into the catch instead of crashing the activity.
        try {
        setTitle(AppUtils.getLocalized(this, "title_catalyst"));
        setContentView(getResources().getIdentifier("activity_catalyst", "layout", getPackageName()));
        AppUtils.applyBottomTabBar(this, "catalyst");

        statusContainer = findViewById(getResources().getIdentifier("containerStatus", "id", getPackageName()));
        catalystsContainer = findViewById(getResources().getIdentifier("containerCatalysts", "id", getPackageName()));
        judgmentContainer = findViewById(getResources().getIdentifier("containerJudgment", "id", getPackageName()));
        refreshButton = findViewById(getResources().getIdentifier("btnRefreshCatalyst", "id", getPackageName()));
        dateText = findViewById(getResources().getIdentifier("txtDate", "id", getPackageName()));

        refreshButton.setText(2131361848);
        refreshButton.setOnClickListener(new ClickActionListener(this, 0));

        loadData();
        // Any earlier timer is cancelled and purged before it is replaced, so two timers never
        // tick at once; on a fresh create the field is null and this is skipped.
        if (refreshTimer != null) { refreshTimer.cancel(); refreshTimer.purge(); }
        refreshTimer = new Timer();
        // The first run comes 30000 ms after create and then every 30000 ms at a fixed rate; Timer
        // runs its tasks on its own background thread, not the UI thread.
        refreshTimer.scheduleAtFixedRate(new DelayedPostTask(this, 1), 30000, 30000);
        } catch (Exception e) {
            // The fallback logs the exception, then shows its class name and message in a green
            // TextView with fixed pixel padding, replacing whatever content view was set.
            Log.e(TAG, "onCreate crash", e);
            TextView errorView = new TextView(this);
            errorView.setText("Load failed: " + e.getClass().getSimpleName() + "\n" + e.getMessage());
            errorView.setPadding(60, 80, 60, 60);
            errorView.setTextColor(0xFF00AA00);
            errorView.setTextSize(14f);
            setContentView(errorView);
        }
    }

    public final void addHeader(LinearLayout parent, String title) {
        TextView tv = new TextView(this);
        tv.setText(title);
        tv.setTextSize(18);
        tv.setPadding(0, dp(10), 0, dp(6));
        parent.addView(tv);
    }

    public final void addText(LinearLayout parent, String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setPadding(0, dp(4), 0, dp(4));
        parent.addView(tv);
    }

    /**
     * Scales dp by the display density and truncates: at density 2.75, dp(10) is 27.5 and gives 27
     * pixels.
     */
    public final int dp(int val) { return (int)(val * getResources().getDisplayMetrics().density); }

    /**
     * Returns 0 when no id with this name exists.
     */
    public final int resolveId(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reloads on every return to the foreground, and restarts the timer that onPause cancelled.
        loadData();
        if (refreshTimer == null) { refreshTimer = new Timer(); refreshTimer.scheduleAtFixedRate(new DelayedPostTask(this, 1), 30000, 30000); }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Cancelling and nulling the timer stops ticks while paused, and the null lets the checks
        // in onCreate and onDestroy skip it.
        if (refreshTimer != null) { refreshTimer.cancel(); refreshTimer = null; }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (refreshTimer != null) { refreshTimer.cancel(); refreshTimer = null; }
    }

    public final void loadData() {
        // Each call starts a new FetchTask; onCreate and the first onResume both call this, so two
        // fetches can be in flight at once.
        new FetchTask(this, 1).execute(new Void[0]);
    }

}
