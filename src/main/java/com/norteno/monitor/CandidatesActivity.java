/*
 * Lists Candidate objects filtered to one side, long or short, with sorting, periodic refresh and
 * a tools menu. allItems holds every Candidate; applyFilters copies the matching ones into
 * filteredItems, the list the MultiListAdapter is built over, and applySort reorders that list in
 * place. loadCandidates starts a FetchTask guarded by the loading flag; onResume calls it and
 * starts a Timer that fires a DelayedPostTask every 30 seconds, and onPause stops that timer.
 * onCreate first shows and deletes any saved crash log, then wires the views by resource name.
 */
package com.norteno.monitor;

import app.ui.AppUtils;
import app.ui.BaseActivity;
import app.ui.Candidate;
import app.ui.ApiTaskRunner;
import app.ui.CandidatesClickListener;
import app.ui.CandidatesMenuListener;
import app.ui.CrashReporter;
import app.ui.DelayedPostTask;
import app.ui.FetchTask;
import app.ui.MultiListAdapter;
import app.ui.SortComparator;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;

public class CandidatesActivity extends BaseActivity {
    public static final int DEFAULT_SORT_MODE = 0;
    public Button sortButton, refreshButton, longTabButton, shortTabButton;
    public ListView candidateList;
    public TextView updateTimeText, emptyText;
    public Timer refreshTimer;
    public MultiListAdapter candidateAdapter;
    public boolean loading = false;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The adapter is built over this list; the methods here only change it in place and then
     * notify the adapter.
     */
    public final ArrayList filteredItems = new ArrayList();
    public int sortMode = 0;
    private static final int SORT_SCORE = 0, SORT_RR = 1, SORT_COMPOSITE = 2;
    public String sideFilter = "long"; // "long" or "short" only
    public final String filterText = "";
    // All Candidate objects
    public final ArrayList allItems = new ArrayList();

    /**
     * Returns 0 for an unknown name, which makes findViewById return null, hence the null checks
     * on the optional buttons.
     */
    public static int resolveId(Context c, String name) {
        return c.getResources().getIdentifier(name, "id", c.getPackageName());
    }

    /**
     * An item stays when sideFilter is empty or equals its side, and when filterText is empty or
     * equals its group; with sideFilter long, a short candidate is dropped. The result keeps
     * allItems order, so any sort must be applied again afterwards, and the null check lets this
     * run before onCreate has built the adapter.
     */
    public final void applyFilters() {
        filteredItems.clear();
        for (int idx = 0; idx < allItems.size(); idx++) {
            Candidate c = (Candidate) allItems.get(idx);
            boolean sideOk = sideFilter.isEmpty() || sideFilter.equals(c.side);
            boolean txtOk = filterText.isEmpty() || filterText.equals(c.group);
            if (sideOk && txtOk) filteredItems.add(c);
        }
        if (candidateAdapter != null) candidateAdapter.notifyDataSetChanged();
    }

    public final void applySort() {
        // SORT_SCORE, SORT_RR and SORT_COMPOSITE map to SortComparator indexes 1, 2 and 0, not to
        // their own values; any other sortMode leaves the order as it is but still notifies.
        // candidateAdapter is used here without a null check, so this must not run before onCreate
        // sets it.
        if (sortMode == SORT_SCORE) Collections.sort(filteredItems, new SortComparator(1));
        else if (sortMode == SORT_RR) Collections.sort(filteredItems, new SortComparator(2));
        else if (sortMode == SORT_COMPOSITE) Collections.sort(filteredItems, new SortComparator(0));
        candidateAdapter.notifyDataSetChanged();
    }

    public final void loadCandidates() {
        // Nothing in this method clears loading, so later calls, such as the one from each
        // onResume, are ignored until it is set false again.
        if (loading) return;
        loading = true;
        new FetchTask(this, 0).execute(new Void[0]);
    }

    public final void updateTabs() {
        if (longTabButton != null) {
            // While sideFilter is long or short exactly one tab is highlighted: the selected one
            // gets btn_gold at full alpha, the other the outline drawable at 0.6.
            boolean longSel = "long".equals(sideFilter);
            longTabButton.setBackgroundResource(longSel ? getResources().getIdentifier("btn_gold", "drawable", getPackageName()) : getResources().getIdentifier("btn_gold_outline", "drawable", getPackageName()));
            longTabButton.setAlpha(longSel ? 1.0f : 0.6f);
        }
        if (shortTabButton != null) {
            boolean shortSel = "short".equals(sideFilter);
            shortTabButton.setBackgroundResource(shortSel ? getResources().getIdentifier("btn_gold", "drawable", getPackageName()) : getResources().getIdentifier("btn_gold_outline", "drawable", getPackageName()));
            shortTabButton.setAlpha(shortSel ? 1.0f : 0.6f);
        }
    }

    public void onLongTabClicked(View view) {
        sideFilter = "long";
        applyFilters();
        applySort();
        updateTabs();
    }

    public void onShortTabClicked(View view) {
        sideFilter = "short";
        applyFilters();
        applySort();
        updateTabs();
    }

    public void onToolsMenuClicked(View view) {
        PopupMenu popup = new PopupMenu(this, findViewById(resolveId(this, "btnToolsMenu")));
        // Item ids 1 to 4, in display order, are what tells CandidatesMenuListener which entry was
        // chosen.
        popup.getMenu().add(0, 1, 0, "\ud83d\udcca Backtest");
        popup.getMenu().add(0, 2, 1, "\ud83e\udd16 Strategy");
        popup.getMenu().add(0, 3, 2, "\ud83d\udd0d Screener");
        popup.getMenu().add(0, 4, 3, "\ud83d\udcbc Portfolio");
        popup.setOnMenuItemClickListener(new CandidatesMenuListener(this));
        popup.show();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before anything else so a failure anywhere later in onCreate goes to the
        // CrashReporter.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(0, this));
        try {
            // A saved crash log is read whole, deleted and then shown once in a dialog; any error
            // while reading it is swallowed so startup goes on.
            File logFile = new File(getFilesDir(), "crashlogs/crash_candidates.txt");
            if (logFile.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(logFile));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line).append("\n");
                br.close();
                logFile.delete();
                new AlertDialog.Builder(this).setTitle("Crash Log").setMessage(sb.toString()).setPositiveButton("Close", null).show();
            }
        } catch (Exception e) {}
        try {
            setTitle(AppUtils.getLocalized(this, "title_candidates"));
            setContentView(getResources().getIdentifier("activity_candidates", "layout", getPackageName()));
            TextView txtTitle = (TextView) findViewById(resolveId(this, "txtTitle"));
            if (txtTitle != null) txtTitle.setText("Composite Ranking");
            AppUtils.applyBottomTabBar(this, "screener");
            candidateList = (ListView) findViewById(resolveId(this, "listCandidates"));
            updateTimeText = (TextView) findViewById(resolveId(this, "txtUpdateTime"));
            emptyText = (TextView) findViewById(resolveId(this, "txtEmpty"));
            refreshButton = (Button) findViewById(resolveId(this, "btnRefresh"));
            sortButton = (Button) findViewById(resolveId(this, "btnSort"));
            longTabButton = (Button) findViewById(resolveId(this, "btnTabLong"));
            shortTabButton = (Button) findViewById(resolveId(this, "btnTabShort"));

            candidateAdapter = new MultiListAdapter(this, filteredItems, 0);

            // Scoring methodology and disclaimer footer
            TextView footer = new TextView(this);
            footer.setText("Research ranking: F9 rank position (60%) and count of objective structure conditions (40%). Weights are a design choice, not fitted to returns. Not a forecast, not investment advice.\n\nThis tool provides quantitative analysis only, not investment advice. No trade signals.");
            footer.setTextSize(10);
            footer.setTextColor(Color.parseColor("#666666"));
            int pad = (int) (10 * getResources().getDisplayMetrics().density);
            footer.setPadding(pad, pad, pad, pad);
            // The footer is added before setAdapter, which older Android versions require for
            // ListView footer views.
            candidateList.addFooterView(footer);
            candidateList.setAdapter(candidateAdapter);
            candidateList.setEmptyView(emptyText);

            AppUtils.bindListListeners(this, candidateList, new ApiTaskRunner(1, this));

            refreshButton.setText(R.string.refresh);
            refreshButton.setOnClickListener(new CandidatesClickListener(this, 0));
            if (sortButton != null) {
                sortButton.setText("Composite");
                sortButton.setOnClickListener(new CandidatesClickListener(this, 1));
            }
            if (longTabButton != null) longTabButton.setOnClickListener(new CandidatesClickListener(this, 2));
            if (shortTabButton != null) shortTabButton.setOnClickListener(new CandidatesClickListener(this, 3));
            // Runs after the listeners are set so the tab backgrounds match the initial long
            // filter.
            updateTabs();
            // Hide the ETF button
            Button etfBtn = (Button) findViewById(resolveId(this, "btnEtf"));
            if (etfBtn != null) etfBtn.setVisibility(View.GONE);
            Button toolsBtn = (Button) findViewById(resolveId(this, "btnToolsMenu"));
            if (toolsBtn != null) toolsBtn.setOnClickListener(new CandidatesClickListener(this, 4));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "init error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        loadCandidates();
        // Any earlier timer is cancelled first so a resume never leaves two schedules running.
        if (refreshTimer != null) { refreshTimer.cancel(); refreshTimer.purge(); }
        // The first tick waits the full 30000 ms; the immediate load comes from loadCandidates
        // above.
        refreshTimer = new Timer();
        // Periodic task every 30 s
        refreshTimer.scheduleAtFixedRate(new DelayedPostTask(this, 0), 30000, 30000);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Cancelling stops the ticks while the screen is hidden, and nulling the field makes the
        // next onResume skip its cancel step.
        if (refreshTimer != null) { refreshTimer.cancel(); refreshTimer = null; }
    }
}
