/*
 * Runs one background HTTP GET and then renders its result on the UI thread, with the mode
 * choosing between a news feed for NewsActivity and a signal list for ScreenerActivity.
 * doInBackground only fetches data, and for news it also parses the items; it returns either a
 * list of NewsItem or the raw response string. onPostExecute casts that result back by the same
 * mode and rebuilds the target activity's views. Both methods cast the activity, so it must be the
 * type the mode expects. Failures are swallowed in the background and reach the UI step only as an
 * empty list or a null string, which it turns into a message.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norteno.monitor.NewsActivity;
import com.norteno.monitor.ScreenerActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads data in the background for NewsActivity (mode 0) or ScreenerActivity (any other mode).
 */
public final class LoadTask extends AsyncTask {

    /**
     * Read in both doInBackground and onPostExecute, so the result type one produces and the other
     * expects stay in step: a List for 0 and a String otherwise.
     */
    public final int mode;                           // 0 = NewsActivity, otherwise ScreenerActivity
    public final BaseActivity activity;
    /**
     * When true, the news path hides the progress bar and shows an error message on an empty
     * result, and the screener path keeps its current list if the fetch returned nothing.
     */
    public final boolean refresh;

    public LoadTask(BaseActivity activity, boolean refresh, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
        this.refresh = refresh;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        // Runs off the UI thread, so it touches no views; everything visible is deferred to
        // onPostExecute.
        switch (this.mode) {
            case 0: {
                // Fetch the news feed and build the item list
                ArrayList<NewsItem> result = new ArrayList<NewsItem>();
                // Stays null on any network or JSON failure, and then the method returns an empty
                // list rather than null.
                JSONObject dataObj = null;
                HttpURLConnection conn = null;
                try {
                    URL url = new URL("https://app.market.example/api/app/news");
                    conn = (HttpURLConnection) url.openConnection();
                    // Both timeouts are 10 seconds; a slow server raises an exception that the
                    // catch below turns into an empty result.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                    // The body is decoded as UTF-8 and read line by line; readLine drops the line
                    // breaks, which does not affect JSON parsing.
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                    JSONObject root = new JSONObject(sb.toString());
                    // optJSONObject returns null when data is missing or is not an object, and
                    // that skips all parsing below.
                    dataObj = root.optJSONObject("data");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) conn.disconnect();
                }
                if (dataObj != null) {
                    JSONArray array = dataObj.optJSONArray("fastNewsList");
                    if (array != null) {
                        // Matching is a case-sensitive substring test, so each entry only matches
                        // in exactly this spelling.
                        String[] keywords = new String[]{
                                "Fed", "Federal Reserve", "NASDAQ", "S&P 500", "Dow Jones",
                                "earnings", "revenue", "guidance", "upgrade", "downgrade",
                                "AAPL", "MSFT", "NVDA", "GOOGL", "AMZN", "META", "TSLA",
                                "semiconductor", "chip", "AI", "artificial intelligence",
                                "tariff", "trade war", "sanctions", "SEC", "FDA",
                                "BLS", "jobs report", "unemployment", "inflation",
                                "treasury", "yield", "oil", "gold", "bitcoin",
                                "bull", "bear", "rally", "selloff", "breakout",
                                "CPI", "PPI", "PMI", "GDP", "FOMC",
                                "QE", "rate cut", "buyback", "dividend",
                                "merger", "acquisition", "IPO", "options",
                                "short squeeze", "gamma", "delta"
                        };
                        List<NewsItem> newsItems = new ArrayList<NewsItem>();
                        List<NewsItem> skippedList = new ArrayList<NewsItem>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.optJSONObject(i);
                            String title = obj.optString("title", "");
                            String summary = obj.optString("summary", "");
                            String showTime = obj.optString("showTime", "");
                            obj.optString("url_m", "");
                            obj.optString("url_w", "");
                            obj.optString("image", "");
                            // Entries are joined with single spaces, so ["AAPL", "600519.SH"]
                            // becomes "AAPL 600519.SH"; a missing or empty array leaves stocks as
                            // an empty string.
                            JSONArray stockList = obj.optJSONArray("stockList");
                            String stocks = "";
                            if (stockList != null && stockList.length() > 0) {
                                StringBuilder sb = new StringBuilder();
                                for (int k = 0; k < stockList.length(); k++) {
                                    if (k > 0) sb.append(" ");
                                    sb.append(stockList.optString(k));
                                }
                                stocks = sb.toString();
                            }
                            // Strip HTML tags
                            summary = summary.replaceAll("<[^>]+>", "").trim();
                            if (summary.startsWith("\u3010") && summary.contains("\u3011")) {
                                int end = summary.indexOf("\u3011");
                                summary = summary.substring(end + 1).trim();
                            }
                            // Every field is set to a non-null string here, and onPostExecute
                            // relies on that when it calls isEmpty on each field.
                            NewsItem item = new NewsItem();
                            item.title = title;
                            item.summary = summary;
                            item.time = showTime;
                            item.stocks = stocks;
                            // Match keywords
                            String combined = title + summary + stocks;
                            boolean matched = false;
                            for (String kw : keywords) {
                                if (combined.contains(kw)) {
                                    matched = true;
                                    break;
                                }
                            }
                            // Stock codes with exchange suffixes or numeric prefixes
                            boolean isMarketNews = !stocks.isEmpty()
                                    && (stocks.contains(".SH") || stocks.contains(".SZ")
                                    || stocks.contains(".BJ") || stocks.contains("1.")
                                    || stocks.contains("0."));
                            // Unmatched items without such codes are moved after the main list
                            if ((matched || !isMarketNews)
                                    && (!matched)) {
                                skippedList.add(item);
                                continue;
                            }
                            newsItems.add(item);
                        }
                        // The result holds newsItems in feed order, followed by the contents of
                        // skippedList.
                        result.addAll(newsItems);
                        result.addAll(skippedList);
                    }
                }
                // Returns an empty list, never null, when the request fails, the JSON is bad or
                // the expected keys are missing.
                return result;
            }
            default: {
                // Fetch the raw signals JSON
                String response = null;
                HttpURLConnection conn = null;
                try {
                    URL url = new URL("https://app.market.example/api/app/signals");
                    conn = (HttpURLConnection) url.openConnection();
                    // The cast requires a ScreenerActivity whenever mode is non-zero. The header
                    // must be added before getInputStream, which sends the request.
                    AppUtils.addAuthHeader((ScreenerActivity) activity, conn);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                    // response is assigned only after the whole body is read; any exception leaves
                    // it null, and onPostExecute treats null as a failed load.
                    response = sb.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) conn.disconnect();
                }
                // The string is returned unparsed, so JSON errors appear later as a message on
                // screen instead of being lost here.
                return response;
            }
        }
    }

    @Override
    public final void onPostExecute(Object result) {
        // Runs on the UI thread after doInBackground, so views can be changed directly.
        boolean refresh = this.refresh;
        BaseActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                // result is List<NewsItem>
                List items = (List) result;
                NewsActivity a = (NewsActivity) activity;
                if (refresh) {
                    a.progressBar.setVisibility(View.GONE);
                }
                // On a refresh the old cards are replaced by a centered message; on a non-refresh
                // load the existing cards are left as they are.
                if (items == null || items.isEmpty()) {
                    // empty list: show error message on refresh
                    if (refresh) {
                        a.container.removeAllViews();
                        TextView errorMsg = new TextView(a);
                        errorMsg.setText("News is unavailable right now. Please try again later.");
                        errorMsg.setTextColor(Color.parseColor("#999999"));
                        errorMsg.setTextSize(13.0f);
                        errorMsg.setGravity(Gravity.CENTER);
                        errorMsg.setPadding(0, a.dpToPx(40), 0, 0);
                        a.container.addView(errorMsg);
                    }
                    return;
                }
                // The container is cleared and rebuilt from scratch on each load, so no card from
                // an earlier load remains.
                a.container.removeAllViews();
                // Info message showing refresh time
                String refreshTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                        .format(new Date());
                TextView infoView = new TextView(a);
                infoView.setText("Auto-refreshing \u00b7 Last updated " + refreshTime);
                infoView.setTextSize(10.0f);
                infoView.setTextColor(Color.parseColor("#888888"));
                infoView.setGravity(Gravity.CENTER);
                infoView.setPadding(0, a.dpToPx(4), 0, a.dpToPx(8));
                a.container.addView(infoView);
                for (int i = 0; i < items.size(); i++) {
                    // Each item: card with time, title, summary, stocks, expand/collapse hint
                    NewsItem item = (NewsItem) items.get(i);
                    // getIdentifier looks the drawable up by name for every card and returns 0 if
                    // it is not found; setBackgroundResource(0) then leaves the card with no
                    // background.
                    int cardBgId = a.getResources().getIdentifier("card_bg_gold", "drawable", a.getPackageName());
                    LinearLayout card = new LinearLayout(a);
                    card.setOrientation(LinearLayout.VERTICAL);
                    card.setBackgroundResource(cardBgId);
                    int padding = a.dpToPx(12);
                    card.setPadding(padding, padding, padding, padding);
                    LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    cardLp.bottomMargin = a.dpToPx(6);
                    card.setLayoutParams(cardLp);
                    // Click to expand/collapse
                    card.setClickable(true);
                    card.setFocusable(true);
                    // Shared state for expand/collapse
                    final boolean[] expanded = {false};
                    final TextView[] summaryTv = {null};
                    final TextView[] expandHint = {null};
                    // Any non-zero action selects the expand/collapse branch of NavClickListener
                    // instead of navigation.
                    card.setOnClickListener(new NavClickListener(expanded, summaryTv, expandHint, 1));
                    // Time (bold gold)
                    if (!item.time.isEmpty()) {
                        TextView timeTv = new TextView(a);
                        timeTv.setText(item.time);
                        timeTv.setTextSize(9.0f);
                        timeTv.setTextColor(Color.parseColor("#A8862C"));
                        timeTv.setTypeface(Typeface.DEFAULT_BOLD);
                        card.addView(timeTv);
                    }
                    // Title (bold, gold)
                    if (!item.title.isEmpty()) {
                        TextView titleTv = new TextView(a);
                        titleTv.setText(item.title);
                        titleTv.setTextSize(14.0f);
                        titleTv.setTypeface(Typeface.DEFAULT_BOLD);
                        titleTv.setTextColor(Color.parseColor("#E8C547"));
                        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        tlp.topMargin = a.dpToPx(3);
                        titleTv.setLayoutParams(tlp);
                        card.addView(titleTv);
                    }
                    // Summary
                    if (!item.summary.isEmpty()) {
                        TextView summaryTv2 = new TextView(a);
                        summaryTv2.setText(item.summary);
                        summaryTv2.setTextSize(12.0f);
                        summaryTv2.setTextColor(Color.parseColor("#CCCCCC"));
                        // Four lines is the collapsed height; NavClickListener sets 4 again when
                        // collapsing, so the two values must change together.
                        summaryTv2.setMaxLines(4);
                        // If the summary is empty this holder stays null, and tapping the card
                        // then only changes the hint text.
                        summaryTv[0] = summaryTv2;
                        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        slp.topMargin = a.dpToPx(4);
                        summaryTv2.setLayoutParams(slp);
                        card.addView(summaryTv2);
                    }
                    // Bottom row: stocks + expand hint
                    LinearLayout bottomRow = new LinearLayout(a);
                    bottomRow.setOrientation(LinearLayout.HORIZONTAL);
                    bottomRow.setGravity(Gravity.CENTER_VERTICAL);
                    LinearLayout.LayoutParams brLp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    brLp.topMargin = a.dpToPx(6);
                    bottomRow.setLayoutParams(brLp);
                    // Stocks
                    if (!item.stocks.isEmpty()) {
                        TextView stocksTv = new TextView(a);
                        stocksTv.setText("\ud83d\udcc8 " + item.stocks);
                        stocksTv.setTextSize(9.0f);
                        stocksTv.setTextColor(Color.parseColor("#FF6B6B"));
                        bottomRow.addView(stocksTv);
                    }
                    // Weight spacer
                    View spacer = new View(a);
                    // Zero width with weight 1 makes the spacer take all the free width, which
                    // pushes the hint to the right edge.
                    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, 0, 1.0f);
                    spacer.setLayoutParams(sp);
                    bottomRow.addView(spacer);
                    // Expand hint
                    String hintText = "Tap to expand \u00bb";
                    TextView hintTv = new TextView(a);
                    hintTv.setText(hintText);
                    hintTv.setTextSize(9.0f);
                    hintTv.setTextColor(Color.parseColor("#666666"));
                    // The hint is always created, so the listener always has a hint view to
                    // update.
                    expandHint[0] = hintTv;
                    bottomRow.addView(hintTv);
                    card.addView(bottomRow);
                    a.container.addView(card);
                }
                return;
            }
            default: {
                // result is raw JSON string (or null)
                String response = (String) result;
                ScreenerActivity screenerActivity = (ScreenerActivity) activity;
                // loading is cleared first, so it is reset even when a failed refresh leaves the
                // screen unchanged below.
                screenerActivity.loading = false;
                // A refresh that got no response leaves the current list and messages untouched; a
                // non-refresh load always rebuilds and shows an error if needed.
                if (!refresh || response != null) {
                    ArrayList<ScreenerItem> items = screenerActivity.items;
                    // The list is cleared before parsing, so every branch below ends with either
                    // the new items or an empty list.
                    items.clear();
                    if (response != null) {
                        // Parse JSON signal list
                        try {
                            JSONObject json = new JSONObject(response);
                            // optInt returns 0 when code is absent, so a response with no code
                            // field is treated as success.
                            if (json.optInt("code") == 0) {
                                // getJSONObject throws when data is missing, and the catch below
                                // then shows a parse error.
                                JSONObject data = json.getJSONObject("data");
                                JSONArray sigs = data.optJSONArray("signals");
                                String dateStr = data.optString("date", "");
                                if (sigs != null) {
                                    // A non-object entry makes getJSONObject throw, which sends
                                    // control to the parse-error branch.
                                    for (int i = 0; i < sigs.length(); i++) {
                                        JSONObject sig = sigs.getJSONObject(i);
                                        ScreenerItem si = new ScreenerItem();
                                        si.code = sig.optString("code", "");
                                        // name falls back to code, and the numeric fields fall
                                        // back to 0.0, when the server leaves them out.
                                        si.name = sig.optString("name", si.code);
                                        si.price = sig.optDouble("price", 0.0);
                                        si.changePct = sig.optDouble("change_pct", 0.0);
                                        si.score = sig.optDouble("score", 0.0);
                                        sig.optString("time", "");
                                        items.add(si);
                                    }
                                }
                                // Mode 4 falls to SortComparator's default branch, which orders by
                                // score from highest to lowest.
                                Collections.sort(items, new SortComparator(4));
                                // For three signals the line reads "3 stocks  |  " followed by the
                                // date from data, or nothing after the bar if there is no date.
                                screenerActivity.infoText.setText(items.size() + " stocks  |  " + dateStr);
                                // After every branch exactly one of emptyText and listView is
                                // visible.
                                if (items.isEmpty()) {
                                    screenerActivity.emptyText.setText("No results yet");
                                    screenerActivity.emptyText.setVisibility(View.VISIBLE);
                                    screenerActivity.listView.setVisibility(View.GONE);
                                } else {
                                    screenerActivity.emptyText.setVisibility(View.GONE);
                                    screenerActivity.listView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                screenerActivity.infoText.setText("");
                                screenerActivity.emptyText.setText("Server error");
                                screenerActivity.emptyText.setVisibility(View.VISIBLE);
                                screenerActivity.listView.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            screenerActivity.infoText.setText("");
                            // The exception message is shown to the user as part of the text.
                            screenerActivity.emptyText.setText("Parse error: " + e.getMessage());
                            screenerActivity.emptyText.setVisibility(View.VISIBLE);
                            screenerActivity.listView.setVisibility(View.GONE);
                        }
                    } else {
                        // response == null -- load failed
                        screenerActivity.infoText.setText("");
                        screenerActivity.emptyText.setText("Load failed, retry");
                        screenerActivity.emptyText.setVisibility(View.VISIBLE);
                        screenerActivity.listView.setVisibility(View.GONE);
                    }
                    // Called in every branch that cleared items, so the list never keeps rows for
                    // entries that were removed.
                    screenerActivity.adapter.notifyDataSetChanged();
                }
                return;
            }
        }
    }
}
