/*
 * Loads stock details off the UI thread and builds the detail screen from them; taskType picks one
 * of two jobs, and doInBackground and onPostExecute both switch on it. For type 0 the background
 * step returns raw JSON, either the candidates list (US market, when it contains the stock) or the
 * per-stock detail. onPostExecute then parses that JSON and rebuilds
 * StockDetailActivity.contentContainer card by card in a fixed order. For any other type, the code
 * passed to execute() is fetched from the stock endpoint and its key_stats and fundamentals
 * objects are appended as two cards. The activity is read on both threads, and drawing only
 * happens while it is neither finishing nor destroyed.
 */
package app.ui;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norteno.monitor.StockDetailActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StockDetailLoader extends AsyncTask {
    /**
     * Both callbacks switch on this value: 0 loads and renders the full detail page, and any other
     * value loads the stats and fundamentals cards for the code given to execute().
     */
    public final int taskType;
    public final StockDetailActivity activity;

    public StockDetailLoader(StockDetailActivity stockDetailActivity, int i) {
        this.taskType = i;
        this.activity = stockDetailActivity;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        switch (this.taskType) {
            case 0: {
                StockDetailActivity stockDetailActivity = this.activity;
                String detailUrl;
                boolean usMarket;
                Exception error;
                // Building the URL reads stockCode and calls isUsMarket() on the activity. Any
                // exception there ends the task with null, which onPostExecute treats like a
                // failed load.
                try {
                    detailUrl = "https://app.stockmonitor.example/api/app/stocks/" + stockDetailActivity.stockCode + "/detail";
                    usMarket = stockDetailActivity.isUsMarket();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    return null;
                }
                // US-market stocks try the candidates list first, with a 10 s timeout. Its raw
                // JSON is returned whole only when data.candidates holds an entry whose code
                // equals stockCode, so onPostExecute can find that entry again. A network, parse
                // or status failure here is swallowed, and the per-stock detail request below is
                // made instead.
                if (usMarket) {
                    // Prefer the candidates list when it already contains this stock
                    try {
                        String candidatesJson = AppUtils.fetchUrlOrThrow(10000, stockDetailActivity,
                                "https://app.stockmonitor.example/api/app/candidates");
                        JSONObject response = new JSONObject(candidatesJson);
                        if (response.optInt("code") == 0) {
                            JSONArray candidates = AppUtils.optNonEmptyArray(response.optJSONObject("data"), "candidates");
                            if (candidates != null) {
                                for (int i = 0; i < candidates.length(); i++) {
                                    JSONObject candidate = candidates.optJSONObject(i);
                                    if (candidate != null && stockDetailActivity.stockCode.equals(candidate.optString("code"))) {
                                        return candidatesJson;
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                // The detail request uses an 8 s timeout, and its body is returned unparsed;
                // parsing happens in onPostExecute on the UI thread.
                try {
                    return AppUtils.fetchUrlOrThrow(8000, stockDetailActivity, detailUrl);
                } catch (Exception exception) {
                    try {
                        int locked;
                        // Only an HttpException with status 401 or 403 counts as locked. A
                        // timeout, an I/O error or a status such as 500 is rethrown into the inner
                        // catch, logged, and ends the task with null.
                        if (exception instanceof HttpException) {
                            int statusCode = ((HttpException) exception).statusCode;
                            if (statusCode == 401 || statusCode == 403) {
                                locked = 1;
                            } else {
                                locked = 0;
                            }
                        } else {
                            locked = 0;
                        }
                        // A locked stock gets a reply shaped like a real one: code 0, and a data
                        // object carrying only the stock code and member_locked set to true.
                        // onPostExecute renders that as a reduced page with a retry button rather
                        // than an error message.
                        if (locked == 0) {
                            throw exception;
                        }
                        // Unauthorized: answer with a placeholder that marks the stock as member-locked
                        return new JSONObject().put("code", 0)
                                .put("data", new JSONObject().put("code", stockDetailActivity.stockCode).put("member_locked", true))
                                .toString();
                    } catch (Exception exception1) {
                        error = exception1;
                    }
                }
                // Reached when the detail request failed for any reason other than 401 or 403, or
                // when building the placeholder threw.
                error.printStackTrace();
                return null;
            }
            default: {
                // Task types other than 0 expect the stock code as the first execute() argument,
                // delivered as a String[]. A null or empty code skips the request and yields null,
                // so onPostExecute draws nothing.
                String code = ((String[]) params)[0];
                if (code != null && !code.isEmpty()) {
                    HttpURLConnection connection = null;
                    try {
                        // Connect timeout is 8 s and read timeout 15 s. getInputStream throws for
                        // error statuses, which lands in the catch below and returns null.
                        connection = (HttpURLConnection) new URL("https://app.stockmonitor.example/api/app/stock/"
                                .concat(code)).openConnection();
                        connection.setConnectTimeout(8000);
                        connection.setReadTimeout(15000);
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuilder stringBuilder = new StringBuilder();
                        // Lines are appended without separators, which leaves valid JSON intact
                        // because line breaks can only appear as whitespace between tokens.
                        while (true) {
                            String line = bufferedReader.readLine();
                            if (line == null) {
                                bufferedReader.close();
                                JSONObject response = new JSONObject(stringBuilder.toString());
                                // Only the data object of a reply with code 0 is passed on. Any
                                // other code, or a missing data object, gives null.
                                if (response.optInt("code") == 0) {
                                    return response.optJSONObject("data");
                                }
                                break;
                            }
                            stringBuilder.append(line);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    } finally {
                        if (connection != null) connection.disconnect();
                    }
                }
                return null;
            }
        }
    }

    @Override
    public final void onPostExecute(Object output) {
        switch (this.taskType) {
            case 0: {
                String result = (String) output;
                StockDetailActivity stockDetailActivity = this.activity;
                // The refresh flag and button are reset first, so they recover on every outcome,
                // including failures, a dead activity and the early returns further down.
                stockDetailActivity.refreshing = false;
                stockDetailActivity.refreshButton.setEnabled(true);
                // No views are touched once the activity is finishing or destroyed; the result is
                // then dropped.
                if (!stockDetailActivity.isFinishing() && !stockDetailActivity.isDestroyed()) {
                    JSONObject response;
                    if (result != null) {
                        try {
                            response = new JSONObject(result);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            response = null;
                        }
                    } else {
                        response = null;
                    }
                    JSONObject data;
                    // The code defaults to -1 when absent, so a reply without a code field, or one
                    // that failed to parse, takes the failure path just like a null result.
                    if (response != null && response.optInt("code", -1) == 0) {
                        data = response.optJSONObject("data");
                    } else {
                        data = null;
                    }
                    if (data == null) {
                        // The failure message is only added to an empty container, so a failed
                        // refresh leaves the page from an earlier successful load on screen.
                        if (stockDetailActivity.contentContainer.getChildCount() == 0) {
                            stockDetailActivity.addMessage(AppUtils.getLocalized(stockDetailActivity, "load_fail"));
                        }
                    } else {
                        // Success clears the whole container, and the steps below rebuild it. The
                        // order of the calls sets the order of the cards on screen, so reordering
                        // them changes the layout.
                        stockDetailActivity.contentContainer.removeAllViews();
                        int portrait;
                        // Configuration orientation 2 is landscape; any other value, including
                        // undefined, counts as portrait. In landscape the US path ends after the
                        // chart, while the other path only skips the summary card.
                        if (stockDetailActivity.getResources().getConfiguration().orientation != 2) {
                            portrait = 1;
                        } else {
                            portrait = 0;
                        }
                        // The US path handles both reply shapes doInBackground can return: the
                        // whole candidates JSON, whose data holds a candidates array, and the
                        // detail reply or member-locked placeholder, which holds none.
                        if (stockDetailActivity.isUsMarket()) {
                            JSONArray candidates = AppUtils.optNonEmptyArray(data, "candidates");
                            int index = 0;
                            JSONObject candidate;
                            // Linear search for the first candidate whose code equals stockCode.
                            // candidate stays null when the array is missing, empty or has no
                            // match, for example for a detail reply without a candidates key.
                            while (true) {
                                if (candidates == null || index >= candidates.length()) {
                                    candidate = null;
                                    break;
                                }
                                candidate = candidates.optJSONObject(index);
                                if (candidate != null && stockDetailActivity.stockCode.equals(candidate.optString("code"))) {
                                    break;
                                }
                                index++;
                            }
                            JSONObject section;
                            if (candidate != null) {
                                section = candidate;
                            } else {
                                section = data;
                            }
                            // Without a matching candidate, the data object must carry a code or a
                            // price to be shown, otherwise a fixed message is the only content.
                            // The member-locked placeholder passes this check because it holds
                            // code.
                            if (candidate == null && !AppUtils.hasValue(data, "code") && !AppUtils.hasValue(data, "price")) {
                                stockDetailActivity.addMessage(stockDetailActivity.getString(2131362028));
                                return;
                            }
                            // The code used for the chart and for the later loads falls back to
                            // stockCode when the section's code is blank or missing.
                            String code = AppUtils.optNonBlankString(section, "code", stockDetailActivity.stockCode);
                            stockDetailActivity.runSectionSafely(new StockDetailSection(stockDetailActivity, section, 0));
                            // Each risky step records the child count before it runs. If the step
                            // throws, views it added are removed from the end until that count is
                            // restored, but removal stops at chartContainer so the chart holder is
                            // never dropped. Example: 6 children before, the step adds 2 and then
                            // throws, so the views at index 7 and 6 are removed and 6 remain.
                            int childCount = stockDetailActivity.contentContainer.getChildCount();
                            try {
                                stockDetailActivity.addAbstainNotice(section);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                // Remove the views added before the failure, stopping at the chart container
                                while (stockDetailActivity.contentContainer.getChildCount() > childCount) {
                                    ViewGroup container = stockDetailActivity.contentContainer;
                                    if (container.getChildAt(container.getChildCount() - 1) == stockDetailActivity.chartContainer) {
                                        break;
                                    }
                                    container.removeViewAt(container.getChildCount() - 1);
                                }
                            }
                            int childCount1 = stockDetailActivity.contentContainer.getChildCount();
                            try {
                                // The chart loads with the resolved code after the abstain notice;
                                // a failure rolls back its added views the same way.
                                stockDetailActivity.loadChart(code);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                while (stockDetailActivity.contentContainer.getChildCount() > childCount1) {
                                    ViewGroup container = stockDetailActivity.contentContainer;
                                    if (container.getChildAt(container.getChildCount() - 1) == stockDetailActivity.chartContainer) {
                                        break;
                                    }
                                    container.removeViewAt(container.getChildCount() - 1);
                                }
                            }
                            // In landscape the US page ends with the chart: the summary card,
                            // section 4, the notes and the trade plan are all skipped.
                            if (portrait == 0) {
                                return;
                            }
                            int childCount2 = stockDetailActivity.contentContainer.getChildCount();
                            try {
                                stockDetailActivity.addSummaryCard(code);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                while (stockDetailActivity.contentContainer.getChildCount() > childCount2) {
                                    ViewGroup container = stockDetailActivity.contentContainer;
                                    if (container.getChildAt(container.getChildCount() - 1) == stockDetailActivity.chartContainer) {
                                        break;
                                    }
                                    container.removeViewAt(container.getChildCount() - 1);
                                }
                            }
                            stockDetailActivity.runSectionSafely(new StockDetailSection(stockDetailActivity, section, 4));
                            // A page built from a candidates entry stops after section 4. The
                            // member-lock, trade-plan and notes steps below apply only to a detail
                            // or placeholder reply.
                            if (candidate != null) {
                                return;
                            }
                            // A member-locked reply shows a retry button in place of the notes and
                            // the trade plan, but the extra and footer sections are still loaded.
                            if (data.optBoolean("member_locked", false)) {
                                int childCount3 = stockDetailActivity.contentContainer.getChildCount();
                                try {
                                    stockDetailActivity.addRetryButton();
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                    while (stockDetailActivity.contentContainer.getChildCount() > childCount3) {
                                        ViewGroup container = stockDetailActivity.contentContainer;
                                        if (container.getChildAt(container.getChildCount() - 1) == stockDetailActivity.chartContainer) {
                                            break;
                                        }
                                        container.removeViewAt(container.getChildCount() - 1);
                                    }
                                }
                                stockDetailActivity.loadExtraSection(code);
                                stockDetailActivity.loadFooterSection(code);
                                return;
                            }
                            // The list collects short notes from the DetailWarningCheck steps
                            // and the missing-trade-plan string. They are shown together as one
                            // card: for example two notes "A" and "B" become "A · B", and no card
                            // is added when the list stays empty.
                            ArrayList arrayList = new ArrayList<>();
                            stockDetailActivity.runSectionSafely(new DetailWarningCheck(stockDetailActivity, section, arrayList, 5));
                            JSONObject riskInfo = section.optJSONObject("risk_info");
                            // In this path the trade plan card needs a non-empty risk_info object;
                            // an absent or empty one adds a fixed note to the list instead.
                            if (riskInfo != null && riskInfo.length() != 0) {
                                int childCount3 = stockDetailActivity.contentContainer.getChildCount();
                                try {
                                    stockDetailActivity.addTradePlanCard(riskInfo);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                    while (stockDetailActivity.contentContainer.getChildCount() > childCount3) {
                                        ViewGroup container = stockDetailActivity.contentContainer;
                                        if (container.getChildAt(container.getChildCount() - 1) == stockDetailActivity.chartContainer) {
                                            break;
                                        }
                                        container.removeViewAt(container.getChildCount() - 1);
                                    }
                                }
                            } else {
                                arrayList.add(stockDetailActivity.getString(2131362035));
                            }
                            stockDetailActivity.runSectionSafely(new DetailWarningCheck(stockDetailActivity, section, arrayList, 0));
                            stockDetailActivity.runSectionSafely(new DetailWarningCheck(stockDetailActivity, section, arrayList, 1));
                            if (!arrayList.isEmpty()) {
                                stockDetailActivity.contentContainer.addView(stockDetailActivity.createSectionCard(TextUtils.join(" \u00b7 ", arrayList)));
                            }
                            // The extra and footer sections are requested last, once every card
                            // above is in place, both using the resolved code.
                            stockDetailActivity.loadExtraSection(code);
                            stockDetailActivity.loadFooterSection(code);
                            return;
                        }
                        // In the non-US path the whole data object is the section, and the code
                        // again falls back to stockCode.
                        String code = AppUtils.optNonBlankString(data, "code", stockDetailActivity.stockCode);
                        stockDetailActivity.runSectionSafely(new StockDetailSection(stockDetailActivity, data, 1));
                        int childCount = stockDetailActivity.contentContainer.getChildCount();
                        try {
                            stockDetailActivity.addAbstainNotice(data);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            while (stockDetailActivity.contentContainer.getChildCount() > childCount) {
                                ViewGroup container = stockDetailActivity.contentContainer;
                                if (container.getChildAt(container.getChildCount() - 1) == stockDetailActivity.chartContainer) {
                                    break;
                                }
                                container.removeViewAt(container.getChildCount() - 1);
                            }
                        }
                        int childCount1 = stockDetailActivity.contentContainer.getChildCount();
                        try {
                            stockDetailActivity.loadChart(code);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            while (stockDetailActivity.contentContainer.getChildCount() > childCount1) {
                                ViewGroup container = stockDetailActivity.contentContainer;
                                if (container.getChildAt(container.getChildCount() - 1) == stockDetailActivity.chartContainer) {
                                    break;
                                }
                                container.removeViewAt(container.getChildCount() - 1);
                            }
                        }
                        // The summary card needs portrait and AppUtils.isUsMarketMode; unlike the
                        // US path, landscape does not end the page here.
                        if (portrait != 0 && AppUtils.isUsMarketMode(stockDetailActivity)) {
                            int childCount2 = stockDetailActivity.contentContainer.getChildCount();
                            try {
                                stockDetailActivity.addSummaryCard(code);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                while (stockDetailActivity.contentContainer.getChildCount() > childCount2) {
                                    ViewGroup container = stockDetailActivity.contentContainer;
                                    if (container.getChildAt(container.getChildCount() - 1) == stockDetailActivity.chartContainer) {
                                        break;
                                    }
                                    container.removeViewAt(container.getChildCount() - 1);
                                }
                            }
                        }
                        // As in the US path, a member-locked reply gets the retry button plus the
                        // extra and footer sections, and nothing else.
                        if (data.optBoolean("member_locked", false)) {
                            int childCount2 = stockDetailActivity.contentContainer.getChildCount();
                            try {
                                stockDetailActivity.addRetryButton();
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                while (stockDetailActivity.contentContainer.getChildCount() > childCount2) {
                                    ViewGroup container = stockDetailActivity.contentContainer;
                                    if (container.getChildAt(container.getChildCount() - 1) == stockDetailActivity.chartContainer) {
                                        break;
                                    }
                                    container.removeViewAt(container.getChildCount() - 1);
                                }
                            }
                            stockDetailActivity.loadExtraSection(code);
                            stockDetailActivity.loadFooterSection(code);
                        } else {
                            stockDetailActivity.runSectionSafely(new StockDetailSection(stockDetailActivity, data, 2));
                            stockDetailActivity.runSectionSafely(new StockDetailSection(stockDetailActivity, data, 3));
                            ArrayList arrayList = new ArrayList<>();
                            stockDetailActivity.runSectionSafely(new DetailWarningCheck(stockDetailActivity, data, arrayList, 2));
                            // The trade plan comes from risk_info, falling back to advice. Only a
                            // missing object adds the note, so an empty risk_info here still
                            // builds a card, unlike in the US path.
                            JSONObject tradePlanData = data.optJSONObject("risk_info");
                            if (tradePlanData == null) {
                                tradePlanData = data.optJSONObject("advice");
                            }
                            if (tradePlanData == null) {
                                arrayList.add(stockDetailActivity.getString(2131362035));
                            } else {
                                int childCount2 = stockDetailActivity.contentContainer.getChildCount();
                                try {
                                    stockDetailActivity.addTradePlanCard(tradePlanData);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                    while (stockDetailActivity.contentContainer.getChildCount() > childCount2) {
                                        ViewGroup container = stockDetailActivity.contentContainer;
                                        if (container.getChildAt(container.getChildCount() - 1) == stockDetailActivity.chartContainer) {
                                            break;
                                        }
                                        container.removeViewAt(container.getChildCount() - 1);
                                    }
                                }
                            }
                            // ApiTaskRunner 4 only runs in US market mode, between the trade plan
                            // card and the last two checks, which fixes where its output lands.
                            if (AppUtils.isUsMarketMode(stockDetailActivity)) {
                                stockDetailActivity.runSectionSafely(new ApiTaskRunner(4, stockDetailActivity));
                            }
                            stockDetailActivity.runSectionSafely(new DetailWarningCheck(stockDetailActivity, data, arrayList, 3));
                            stockDetailActivity.runSectionSafely(new DetailWarningCheck(stockDetailActivity, data, arrayList, 4));
                            // The notes gathered by checks 2, 3 and 4 and by the missing-plan case
                            // are shown as one card joined with " · ".
                            if (!arrayList.isEmpty()) {
                                stockDetailActivity.contentContainer.addView(stockDetailActivity.createSectionCard(TextUtils.join(" \u00b7 ", arrayList)));
                            }
                            stockDetailActivity.loadExtraSection(code);
                            stockDetailActivity.loadFooterSection(code);
                        }
                    }
                }
                return;
            }
            default: {
                // Types other than 0 receive the data object from the stock request, or null when
                // that request failed, in which case nothing is drawn.
                JSONObject result = (JSONObject) output;
                if (result != null) {
                    StockDetailActivity stockDetailActivity = this.activity;
                    if (!stockDetailActivity.isFinishing() && !stockDetailActivity.isDestroyed()) {
                        try {
                            // The card background is looked up by name at run time, and
                            // getIdentifier returns 0 when no such drawable exists.
                            int identifier = stockDetailActivity.getResources()
                                    .getIdentifier("card_bg_gold", "drawable", stockDetailActivity.getPackageName());
                            JSONObject keyStats = result.optJSONObject("key_stats");
                            String notAvailable = "N/A";
                            // Each card is built only when its object is present, and each row
                            // only when its key exists, so an empty key_stats object still adds a
                            // card holding just its title.
                            if (keyStats != null) {
                                LinearLayout linearLayout = new LinearLayout(stockDetailActivity);
                                linearLayout.setOrientation(LinearLayout.VERTICAL);
                                linearLayout.setBackgroundResource(identifier);
                                linearLayout.setPadding(stockDetailActivity.dp(18), stockDetailActivity.dp(16),
                                        stockDetailActivity.dp(18), stockDetailActivity.dp(16));
                                // The bottom margin keeps the stacked cards apart.
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                layoutParams.bottomMargin = stockDetailActivity.dp(14);
                                linearLayout.setLayoutParams(layoutParams);
                                stockDetailActivity.addSectionTitle(linearLayout, "Key Stats");
                                if (keyStats.has("market_cap")) {
                                    stockDetailActivity.addInfoRow(linearLayout, "Market Cap", AppUtils.optNonBlankString(keyStats, "market_cap", "N/A"));
                                }
                                if (keyStats.has("52w_high")) {
                                    stockDetailActivity.addInfoRow(linearLayout, "52W High", AppUtils.formatDoubleOrNA(keyStats, "52w_high", "%.2f"));
                                }
                                if (keyStats.has("52w_low")) {
                                    stockDetailActivity.addInfoRow(linearLayout, "52W Low", AppUtils.formatDoubleOrNA(keyStats, "52w_low", "%.2f"));
                                }
                                if (keyStats.has("beta")) {
                                    stockDetailActivity.addInfoRow(linearLayout, "Beta", AppUtils.formatDoubleOrNA(keyStats, "beta", "%.2f"));
                                }
                                if (keyStats.has("avg_volume")) {
                                    stockDetailActivity.addInfoRow(linearLayout, "Avg Volume", AppUtils.optNonBlankString(keyStats, "avg_volume", "N/A"));
                                }
                                if (keyStats.has("short_float")) {
                                    // The "%.2f%%" pattern prints two decimals followed by a
                                    // literal percent sign, so 12.5 would read "12.50%".
                                    stockDetailActivity.addInfoRow(linearLayout, "Short Float", AppUtils.formatDoubleOrNA(keyStats, "short_float", "%.2f%%"));
                                }
                                stockDetailActivity.contentContainer.addView(linearLayout);
                            }
                            JSONObject fundamentals = result.optJSONObject("fundamentals");
                            if (fundamentals != null) {
                                LinearLayout linearLayout = new LinearLayout(stockDetailActivity);
                                linearLayout.setOrientation(LinearLayout.VERTICAL);
                                linearLayout.setBackgroundResource(identifier);
                                linearLayout.setPadding(stockDetailActivity.dp(18), stockDetailActivity.dp(16),
                                        stockDetailActivity.dp(18), stockDetailActivity.dp(16));
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                layoutParams.bottomMargin = stockDetailActivity.dp(14);
                                linearLayout.setLayoutParams(layoutParams);
                                stockDetailActivity.addSectionTitle(linearLayout, "Fundamentals");
                                if (fundamentals.has("per")) {
                                    // P/E is shown only when positive and formatted with the US
                                    // locale. Zero or negative values read N/A, for example -4.2,
                                    // while 15.678 reads 15.68.
                                    double d = AppUtils.optFiniteDouble(fundamentals, "per");
                                    stockDetailActivity.addInfoRow(linearLayout, "P/E Ratio",
                                            d > 0.0 ? String.format(Locale.US, "%.2f", d) : "N/A");
                                }
                                if (fundamentals.has("forward_pe")) {
                                    stockDetailActivity.addInfoRow(linearLayout, "Forward P/E", AppUtils.formatDoubleOrNA(fundamentals, "forward_pe", "%.2f"));
                                }
                                if (fundamentals.has("pbr")) {
                                    stockDetailActivity.addInfoRow(linearLayout, "P/B Ratio", AppUtils.formatDoubleOrNA(fundamentals, "pbr", "%.2f"));
                                }
                                if (fundamentals.has("roe")) {
                                    stockDetailActivity.addInfoRow(linearLayout, "ROE", AppUtils.formatDoubleOrNA(fundamentals, "roe", "%.2f%%"));
                                }
                                if (fundamentals.has("debt_ratio")) {
                                    stockDetailActivity.addInfoRow(linearLayout, "Debt/Equity", AppUtils.formatDoubleOrNA(fundamentals, "debt_ratio", "%.2f"));
                                }
                                if (fundamentals.has("profit_margin")) {
                                    stockDetailActivity.addInfoRow(linearLayout, "Profit Margin", AppUtils.formatDoubleOrNA(fundamentals, "profit_margin", "%.2f%%"));
                                }
                                if (fundamentals.has("revenue_growth")) {
                                    stockDetailActivity.addInfoRow(linearLayout, "Revenue Growth", AppUtils.formatDoubleOrNA(fundamentals, "revenue_growth", "%.2f%%"));
                                }
                                if (fundamentals.has("earnings_growth")) {
                                    // Earnings growth is shown with a percent sign only when
                                    // isFiniteNonZero accepts it, so 0.0 reads N/A rather than
                                    // 0.00%.
                                    double d = AppUtils.optFiniteDouble(fundamentals, "earnings_growth");
                                    stockDetailActivity.addInfoRow(linearLayout, "Earnings Growth",
                                            AppUtils.isFiniteNonZero(d) ? String.format(Locale.US, "%.2f%%", d) : notAvailable);
                                }
                                stockDetailActivity.contentContainer.addView(linearLayout);
                            }
                        } catch (Exception exception) {
                            // A failure here is only logged. A stats card already added stays on
                            // screen without the fundamentals card.
                            exception.printStackTrace();
                        }
                    }
                }
                return;
            }
        }
    }
}
