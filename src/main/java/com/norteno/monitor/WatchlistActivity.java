/*
 * Shows the watchlist kept on the device (AppUtils.getWatchlist) with live quotes for its US
 * entries. allStocks holds one QuoteItem per stored entry; applyFilter copies the ones matching
 * marketFilter into a new visibleStocks list, the list the ListItemAdapter (mode 2) and the
 * listeners read. loadWatchlist rebuilds allStocks from storage, keeping the items already held so
 * their prices survive, and starts a FetchTask (kind 11) guarded by loaded; that task fetches each
 * visible US item's quote and risk reference on a worker thread and then refreshes the adapter.
 * onResume loads at once and starts a Timer that fires a DelayedPostTask every 30 seconds, and
 * onPause stops it.
 */
package com.norteno.monitor;

import app.ui.AppUtils;
import app.ui.BaseActivity;
import app.ui.DelayedPostTask;
import app.ui.FetchTask;
import app.ui.ListItemAdapter;
import app.ui.QuoteItem;
import app.ui.StockDialogListener;
import app.ui.WatchlistClickListener;
import app.ui.WatchlistItemClickListener;
import app.ui.WatchlistItemLongClickListener;
import app.ui.WatchlistSpinnerListener;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchlistActivity extends BaseActivity {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public ListView listView;
    public TextView emptyText;
    public Button refreshButton;
    public Spinner marketSpinner;
    public ListItemAdapter adapter;
    public Timer refreshTimer;
    // True while a quote FetchTask runs; FetchTask clears it when done.
    public boolean loaded = false;
    // "all" or "us", set by WatchlistSpinnerListener
    public String marketFilter = "all";
    public List<QuoteItem> allStocks = new ArrayList<>();
    /**
     * Replaced, never changed in place, so the FetchTask worker can go on iterating the list it
     * started with while the filter changes.
     */
    public List<QuoteItem> visibleStocks = new ArrayList<>();
    /**
     * Risk reference (stop level) per "market:code", written by fetchRiskReference on the worker
     * thread and read by the adapter.
     */
    public final Map<String, Double> riskLevels = new ConcurrentHashMap<>();

    public final int idOf(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("activity_watchlist", "layout", getPackageName()));
        AppUtils.applyBottomTabBar(this, "watchlist");
        listView = (ListView) findViewById(idOf("listWatchlist"));
        emptyText = (TextView) findViewById(idOf("txtEmpty"));
        refreshButton = (Button) findViewById(idOf("btnRefresh"));
        marketSpinner = (Spinner) findViewById(idOf("spinnerMarket"));
        Button addButton = (Button) findViewById(idOf("btnAddStock"));

        adapter = new ListItemAdapter(this, 2);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyText);
        listView.setOnItemClickListener(new WatchlistItemClickListener(this));
        listView.setOnItemLongClickListener(new WatchlistItemLongClickListener(this));

        // Position 0 is "all", every other position "us".
        ArrayAdapter<String> markets = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new String[]{getString(R.string.watchlist_market_all), getString(R.string.watchlist_market_us)});
        markets.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        marketSpinner.setAdapter(markets);
        marketSpinner.setOnItemSelectedListener(new WatchlistSpinnerListener(this));

        refreshButton.setOnClickListener(new WatchlistClickListener(this, 0));
        addButton.setOnClickListener(new WatchlistClickListener(this, 1));
    }

    @Override
    public final void onResume() {
        super.onResume();
        loadWatchlist();
        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(new DelayedPostTask(this, 5), 30000, 30000);
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (refreshTimer != null) { refreshTimer.cancel(); refreshTimer = null; }
    }

    // Refresh button
    public final void onRefreshClicked(View v) {
        loadWatchlist();
    }

    // Add button: ticker, display name and a market spinner; StockDialogListener stores the entry.
    public final void onAddClicked(View v) {
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(pad, pad / 2, pad, 0);
        EditText symbolInput = new EditText(this);
        symbolInput.setHint(R.string.watchlist_symbol_hint);
        symbolInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        symbolInput.setSingleLine(true);
        form.addView(symbolInput);
        EditText nameInput = new EditText(this);
        nameInput.setHint(R.string.watchlist_name_hint);
        nameInput.setSingleLine(true);
        form.addView(nameInput);
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{getString(R.string.watchlist_market_us)}));
        form.addView(spinner);
        new AlertDialog.Builder(this)
                .setTitle(R.string.watchlist_add_title)
                .setView(form)
                .setPositiveButton(R.string.watchlist_add, new StockDialogListener(this, symbolInput, nameInput, spinner))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Rebuilds the rows from storage and starts a quote fetch unless one is running. Items already
     * held for the same market and code are reused, so their prices stay on screen.
     */
    public final void loadWatchlist() {
        Map<String, QuoteItem> known = new HashMap<>();
        for (QuoteItem item : allStocks) known.put(item.market + ":" + item.code, item);
        List<QuoteItem> stocks = new ArrayList<>();
        for (String entry : AppUtils.getWatchlist(this)) {
            // Each entry is the JSON text of {"code","name","market"}.
            JSONObject stored;
            try {
                stored = new JSONObject(entry);
            } catch (JSONException e) {
                continue;
            }
            String code = stored.optString("code"), market = stored.optString("market");
            QuoteItem item = known.get(market + ":" + code);
            if (item == null) {
                item = new QuoteItem();
                item.code = code;
                item.market = market;
                item.value = Double.NaN;
                item.close = Double.NaN;
            }
            item.name = stored.optString("name", code);
            stocks.add(item);
        }
        allStocks = stocks;
        applyFilter();
        if (loaded) return;
        loaded = true;
        new FetchTask(this, 11).execute(new Void[0]);
    }

    public final void applyFilter() {
        List<QuoteItem> filtered = new ArrayList<>();
        for (QuoteItem item : allStocks) {
            if ("all".equals(marketFilter) || marketFilter.equals(item.market)) filtered.add(item);
        }
        visibleStocks = filtered;
        adapter.notifyDataSetChanged();
    }

    /**
     * First quote for one code from the quote service; throws when the request fails or the
     * answer holds no quote.
     */
    public static JSONObject fetchQuoteJson(String code) throws Exception {
        String body = AppUtils.fetchUrl(8000, "https://app.quotes.example/api/app/quotes?codes=" + URLEncoder.encode(code.toUpperCase(), "UTF-8"));
        JSONArray quotes = new JSONObject(body).getJSONObject("data").getJSONArray("quotes");
        return quotes.getJSONObject(0);
    }

    // Last price into value and previous close into close; runs on the FetchTask worker.
    public static void fetchQuote(QuoteItem item) throws Exception {
        JSONObject quote = fetchQuoteJson(item.code);
        item.value = quote.getDouble("price");
        item.close = quote.optDouble("prev_close", Double.NaN);
    }

    /**
     * The risk reference is the lowest low of the last 20 daily bars, so it does not move during
     * the day: it is fetched once per stock while the screen lives.
     */
    public final void fetchRiskReference(QuoteItem item) throws Exception {
        String key = item.market + ":" + item.code;
        if (riskLevels.containsKey(key)) return;
        double risk = fetchQuoteJson(item.code).optDouble("risk_reference", Double.NaN);
        if (!Double.isNaN(risk)) riskLevels.put(key, risk);
    }
}
