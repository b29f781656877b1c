/*
 * Sets up an ETF list screen under the candidates bottom tab: a ListView backed by a
 * MultiListAdapter over items, with an empty-state text. A FetchTask with index 3 is started once
 * in onCreate. Row listeners are bound through AppUtils.bindListListeners with an ApiTaskRunner.
 */
package com.norteno.monitor;

import app.ui.BaseActivity;
import app.ui.AppUtils;
import app.ui.ApiTaskRunner;
import app.ui.FetchTask;
import app.ui.MultiListAdapter;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class EtfActivity extends BaseActivity {

    public final ArrayList items = new ArrayList<>();
    public ListView listView;
    public MultiListAdapter adapter;
    public TextView emptyText, envLabel, updateTimeText;

    /**
     * Static lookup of a view id by name; it returns 0 for an unknown name, so findViewById gives
     * null and the casts pass that null through.
     */
    public static int resolveId(Context a, String name) {
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("activity_etf", "layout", getPackageName()));
        AppUtils.applyBottomTabBar(this, "candidates");

        listView = (ListView) findViewById(resolveId(this, "listEtf"));
        emptyText = (TextView) findViewById(resolveId(this, "txtEtfEmpty"));
        envLabel = (TextView) findViewById(resolveId(this, "txtEnvLabel"));
        updateTimeText = (TextView) findViewById(resolveId(this, "txtEtfUpdateTime"));

        adapter = new MultiListAdapter(this, items, 1);
        listView.setAdapter(adapter);
        // emptyText shows whenever the adapter reports no items, so the screen is not blank before
        // data arrives.
        listView.setEmptyView(emptyText);
        AppUtils.bindListListeners(this, listView, new ApiTaskRunner(2, this));

        new FetchTask(this, 3).execute(new Void[0]);
    }
}
