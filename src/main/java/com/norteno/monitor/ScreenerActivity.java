/*
 * Lists screener results in a ListView backed by ListItemAdapter, with an info line and an
 * empty-state text. loadData starts a LoadTask and, unless it is silent, first shows a loading
 * state. refreshTask is posted to a main-thread Handler two seconds after creation and after every
 * resume, and is removed on pause.
 */
package com.norteno.monitor;

import app.client.net.TaskRunnable;

import app.ui.AppUtils;
import app.ui.ApiTaskRunner;
import app.ui.BaseActivity;
import app.ui.ClickActionListener;
import app.ui.ListItemAdapter;
import app.ui.LoadTask;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ScreenerActivity extends BaseActivity {

    public ListView listView;
    public TextView emptyText;
    public TextView infoText;
    public ListItemAdapter adapter;
    /**
     * Declared as a raw ArrayList, so element types are not checked at compile time.
     */
    public final ArrayList items = new ArrayList<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * loadData returns early while this is true. Nothing in this class sets it back to false.
     */
    public boolean loading = false;

    public static final int DEFAULT_MODE = 0;

    public final TaskRunnable refreshTask = new TaskRunnable(13, this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("activity_screener", "layout", getPackageName()));
        AppUtils.applyBottomTabBar(this, "screener");

        listView = (ListView) findViewById(getIdByName("listScreen"));
        emptyText = (TextView) findViewById(getIdByName("txtScreenEmpty"));
        infoText = (TextView) findViewById(getIdByName("txtScreenInfo"));
        Button btnRefresh = (Button) findViewById(getIdByName("btnRefresh"));
        adapter = new ListItemAdapter(this, 0);
        listView.setAdapter(adapter);

        btnRefresh.setOnClickListener(new ClickActionListener(this, 11));
        AppUtils.bindListListeners(this, listView, new ApiTaskRunner(3, this));

        loadData(false);
        handler.postDelayed(refreshTask, 2000L);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // onResume follows onCreate, which has already posted refreshTask. Removing it first keeps
        // only one pending post.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 2000L);
    }

    @Override
    public final void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshTask);
    }

    /**
     * Takes a View so it matches the signature android:onClick handlers need. It always runs a
     * visible, non-silent load.
     */
    public void onRefreshClick(View v) {
        loadData(false);
    }

    /**
     * With silent set, the text and visibility changes are skipped and only the task starts. The
     * flag is passed on to LoadTask either way.
     */
    public final void loadData(boolean silent) {
        if (loading) return;
        loading = true;
        if (!silent) {
            infoText.setText("Loading...");
            emptyText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        new LoadTask(this, silent, 1).execute();
    }

    /**
     * Returns 0 for an unknown name, which makes the following findViewById return null.
     */
    public final int getIdByName(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }
}
