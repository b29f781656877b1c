/*
 * Shows backtest results for a strategy whose parameters come from five seek bars and a trend
 * toggle, drawing every result as views appended to one vertical container. onCreate looks up all
 * widgets by resource name, gives each control an app.ui listener tagged with an index, and starts
 * a BacktestTask in mode 0 with no arguments. onRunBacktestClicked starts mode 1 with a query URL
 * built from the controls. renderStats and showConfigs turn a JSON result into headers, text lines
 * and two-card rows, sharing createText, createStatCard, createSectionHeader and addDisclaimer,
 * which rely on resolveColor and dp. The container is the shared state: results pile up in it
 * until the next run trims it.
 */
package com.norteno.monitor;

import app.ui.BacktestClickListener;
import app.ui.BacktestTask;
import app.ui.BaseActivity;
import app.ui.ScrollToBottomTask;
import app.ui.SeekBarListener;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.json.JSONArray;
import org.json.JSONObject;

public class BacktestActivity extends BaseActivity {
    /**
     * Vertical parent for all generated views; onRunBacktestClicked trims it back to its first and
     * last child before each run, and the render methods only ever append to its end.
     */
    public LinearLayout container;
    public ProgressBar progressBar;
    public Button runButton;

    // Custom backtest controls
    public SeekBar scoreThSeekBar, holdSeekBar, maxPosSeekBar, slSeekBar, ddSeekBar;
    public TextView scoreThValueText, holdValueText, maxPosValueText, slValueText, ddValueText;
    public ToggleButton trendToggle;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layouts, ids, colors and drawables are all resolved by name through getIdentifier at
        // runtime, so renaming a resource breaks the lookup with no compile error; an unknown id
        // name gives 0, findViewById then returns null, and the crash comes at the first use
        // below.
        setContentView(getResources().getIdentifier("activity_backtest", "layout", getPackageName()));

        findViewById(getResources().getIdentifier("btnBack", "id", getPackageName())).setOnClickListener(new BacktestClickListener(this, 0));

        container = (LinearLayout) findViewById(getResources().getIdentifier("container", "id", getPackageName()));
        progressBar = (ProgressBar) findViewById(getResources().getIdentifier("customProgress", "id", getPackageName()));

        // Custom controls
        scoreThSeekBar = (SeekBar) findViewById(getResources().getIdentifier("seekScoreTh", "id", getPackageName()));
        holdSeekBar = (SeekBar) findViewById(getResources().getIdentifier("seekHold", "id", getPackageName()));
        maxPosSeekBar = (SeekBar) findViewById(getResources().getIdentifier("seekMaxPos", "id", getPackageName()));
        slSeekBar = (SeekBar) findViewById(getResources().getIdentifier("seekSL", "id", getPackageName()));
        ddSeekBar = (SeekBar) findViewById(getResources().getIdentifier("seekDD", "id", getPackageName()));
        scoreThValueText = (TextView) findViewById(getResources().getIdentifier("tvScoreTh", "id", getPackageName()));
        holdValueText = (TextView) findViewById(getResources().getIdentifier("tvHold", "id", getPackageName()));
        maxPosValueText = (TextView) findViewById(getResources().getIdentifier("tvMaxPos", "id", getPackageName()));
        slValueText = (TextView) findViewById(getResources().getIdentifier("tvSL", "id", getPackageName()));
        ddValueText = (TextView) findViewById(getResources().getIdentifier("tvDD", "id", getPackageName()));
        trendToggle = (ToggleButton) findViewById(getResources().getIdentifier("toggleTrend", "id", getPackageName()));
        runButton = (Button) findViewById(getResources().getIdentifier("btnRunBacktest", "id", getPackageName()));

        // Each SeekBarListener gets this activity and a distinct index, 0 to 4 in the same order
        // as the seek bar fields, and that index is the only thing that tells the five listeners
        // apart.
        scoreThSeekBar.setOnSeekBarChangeListener(new SeekBarListener(this, 0));
        holdSeekBar.setOnSeekBarChangeListener(new SeekBarListener(this, 1));
        maxPosSeekBar.setOnSeekBarChangeListener(new SeekBarListener(this, 2));
        slSeekBar.setOnSeekBarChangeListener(new SeekBarListener(this, 3));
        ddSeekBar.setOnSeekBarChangeListener(new SeekBarListener(this, 4));

        // The run button shares BacktestClickListener with the back button, using index 1 where
        // back uses 0.
        runButton.setOnClickListener(new BacktestClickListener(this, 1));

        // Runs as soon as the screen is built, before the user has touched any control, and passes
        // the task no parameters.
        new BacktestTask(this, 0).execute(new Void[0]);
    }

    public void onBackClicked(View view) { finish(); }

    /**
     * Reads the controls, locks the run button, clears the old output and starts a BacktestTask in
     * mode 1 with the request URL; nothing in this method enables runButton again or hides
     * progressBar.
     */
    public void onRunBacktestClicked(View view) {
        int scoreTh = scoreThSeekBar.getProgress();
        // Hold is clamped to at least 1, so a bar at 0 sends hold=1. Max positions is offset by
        // one, so progress 0 sends max_pos=1 and progress 4 sends 5. Score, stop-loss and drawdown
        // go out as the raw progress.
        int hold = Math.max(1, holdSeekBar.getProgress());
        int maxPos = maxPosSeekBar.getProgress() + 1;
        int sl = slSeekBar.getProgress();
        int dd = ddSeekBar.getProgress();
        // The toggle is sent as trend=1 when checked and trend=0 otherwise.
        int trend = trendToggle.isChecked() ? 1 : 0;

        runButton.setEnabled(false);
        runButton.setText("Running...");
        progressBar.setVisibility(View.VISIBLE);

        // Remove previous results, keeping the first and the last child view
        while (container.getChildCount() > 2) {
            // Removing index 1 again and again shifts the next old view into that slot; a
            // container with 7 children loses indices 1 to 5 in five passes and keeps its original
            // first and last child.
            container.removeViewAt(1);
        }

        // All six values are ints joined straight into the query string as score_th, hold,
        // max_pos, trend, sl_pct and dd_pct, so none of them needs URL escaping.
        new BacktestTask(this, 1).execute(new String[]{
            "https://service.example/api/app/backtest/custom?score_th=" + scoreTh +
            "&hold=" + hold + "&max_pos=" + maxPos +
            "&trend=" + trend + "&sl_pct=" + sl + "&dd_pct=" + dd
        });
    }

    /**
     * Bold gold label of 13sp with 20dp above and 8dp below; every section in both render paths
     * opens with one.
     */
    public final TextView createSectionHeader(String text) {
        TextView header = new TextView(this);
        header.setText(text);
        header.setTextSize(13);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setTextColor(resolveColor("gold_primary"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(20);
        params.bottomMargin = dp(8);
        header.setLayoutParams(params);
        return header;
    }

    /**
     * Appends one full result block: a divider, a heading, the label, four rows of paired stat
     * cards, an optional exit summary, up to ten recent trades, the disclaimer, then progressBar.
     * Most numbers come from result.stats, but the SPY comparisons and the trade list come from
     * the top level of result; any missing number falls back to 0 and shows as 0.0% or +0.0%.
     */
    public final void renderStats(JSONObject result) {
        JSONObject stats = result.optJSONObject("stats");
        // Without a stats object the method adds nothing at all, not even the disclaimer.
        if (stats == null) return;

        double totalRet = stats.optDouble("total_return", 0);
        double spyRet = result.optDouble("spy_total_return", 0);
        // Alpha is a plain difference of percentages: a total of 15.0 against SPY 10.0 gives
        // +5.0%, colored price_up, and exactly 0 also counts as up.
        double alpha = totalRet - spyRet;
        String label = result.optString("label", "Custom");

        View divider = new View(this);
        divider.setBackgroundColor(resolveColor("gold_primary"));
        LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        divParams.topMargin = dp(16);
        divider.setLayoutParams(divParams);
        container.addView(divider);

        container.addView(createSectionHeader("Backtest Result"));

        container.addView(createText(label, "text_gray"));

        // Row 1
        LinearLayout row1 = new LinearLayout(this);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        // %+.1f%% always shows a sign and one decimal, so 12.34 prints +12.3% and -3 prints -3.0%.
        row1.addView(createStatCard("Total Return",
                String.format("%+.1f%%", totalRet), "SPY " + String.format("%+.1f%%", spyRet),
                totalRet >= 0 ? "price_up" : "price_down", true));
        row1.addView(createStatCard("Alpha vs SPY",
                String.format("%+.1f%%", alpha), "excess return",
                alpha >= 0 ? "price_up" : "price_down", false));
        container.addView(row1);

        // Row 2
        LinearLayout row2 = new LinearLayout(this);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        row2.addView(createStatCard("Annualized",
                String.format("%+.1f%%", stats.optDouble("annualized_return", 0)), "per year",
                "gold_primary", true));
        row2.addView(createStatCard("Win Rate",
                String.format("%.1f%%", stats.optDouble("win_rate", 0)),
                stats.optInt("n_trades", 0) + " trades", "gold_primary", false));
        container.addView(row2);

        // Row 3
        LinearLayout row3 = new LinearLayout(this);
        row3.setOrientation(LinearLayout.HORIZONTAL);
        // Sharpe is colored price_up from 0.5 upward, so 0.50 is up and 0.49 falls back to
        // text_gray; a negative Sharpe is never shown in price_down.
        double sharpe = stats.optDouble("sharpe", 0);
        row3.addView(createStatCard("Sharpe",
                String.format("%.2f", sharpe), "risk-adjusted",
                sharpe >= 0.5 ? "price_up" : "text_gray", true));
        // Max drawdown is always colored price_down whatever its value, and SPY's drawdown from
        // the top level of result is its subtitle.
        row3.addView(createStatCard("Max Drawdown",
                String.format("%.1f%%", stats.optDouble("max_drawdown", 0)),
                "SPY " + String.format("%.1f%%", result.optDouble("spy_max_drawdown", 0)),
                "price_down", false));
        container.addView(row3);

        // Row 4
        LinearLayout row4 = new LinearLayout(this);
        row4.setOrientation(LinearLayout.HORIZONTAL);
        row4.addView(createStatCard("Profit Factor",
                String.format("%.2f", stats.optDouble("profit_factor", 0)),
                "wins/losses", "gold_primary", true));
        // The subtitle here carries two figures: avg_win 3.2 and avg_loss -1.5 print as win 3.2% /
        // loss -1.5%.
        row4.addView(createStatCard("Avg/Trade",
                String.format("%+.2f%%", stats.optDouble("avg_return", 0)),
                String.format("win %.1f%% / loss %.1f%%",
                        stats.optDouble("avg_win", 0), stats.optDouble("avg_loss", 0)),
                "text_gray", false));
        container.addView(row4);

        // Exit reasons
        JSONObject exitReasons = stats.optJSONObject("exit_reasons");
        // The summary line appears only when exit_reasons has at least one key; an empty object
        // adds no line.
        if (exitReasons != null && exitReasons.length() > 0) {
            StringBuilder sb = new StringBuilder("Exits: ");
            JSONArray keys = exitReasons.names();
            if (keys != null) {
                for (int i = 0; i < keys.length(); i++) {
                    String key = keys.optString(i);
                    // Keys stop and eod get longer labels and any other key passes through
                    // unchanged, so stop 3 and eod 1 give Exits: stop-loss: 3 | end: 1, in
                    // whatever order names() returns them.
                    String label2 = key.equals("time") ? "time" : key.equals("stop") ? "stop-loss" : key.equals("eod") ? "end" : key;
                    if (i > 0) sb.append(" | ");
                    sb.append(label2).append(": ").append(exitReasons.optInt(key));
                }
            }
            TextView exitView = createText(sb.toString(), "text_gray");
            exitView.setPadding(0, dp(4), 0, dp(8));
            container.addView(exitView);
        }

        JSONArray trades = result.optJSONArray("recent_trades");
        if (trades != null && trades.length() > 0) {
            container.addView(createSectionHeader("Recent Trades"));
            // At most the first ten array entries are looked at; a null entry is skipped but still
            // uses one of the ten slots.
            for (int i = 0; i < Math.min(trades.length(), 10); i++) {
                JSONObject t = trades.optJSONObject(i);
                if (t == null) continue;
                double ret = t.optDouble("return", 0);
                // Only exit_reason stop adds the [SL] marker; a trade with no exit_reason gets the
                // default and no marker.
                String slMark = t.optString("exit_reason", "").equals("stop") ? " [SL]" : "";
                // A line shows code, signed return to two places, score to one place, exit date
                // and marker, e.g. return 2.5 and score 8 give +2.50%  (8.0). A return of exactly
                // 0 is colored price_down here, unlike the >= 0 rule on the cards.
                TextView tv = createText(
                        String.format("%s  %+.2f%%  (%.1f)  %s%s",
                                t.optString("code"), ret, t.optDouble("score", 0),
                                t.optString("exit_date", ""), slMark),
                        ret > 0 ? "price_up" : "price_down");
                tv.setPadding(0, dp(5), 0, dp(5));
                tv.setTextSize(12);
                container.addView(tv);
            }
        }

        // The disclaimer and then progressBar close the block, so progressBar ends as the
        // container's last child, the one the trim loop in onRunBacktestClicked keeps.
        addDisclaimer();
        container.addView(progressBar);

        // Scroll to show results
        ScrollView scrollView = (ScrollView) findViewById(getResources().getIdentifier("scrollView", "id", getPackageName()));
        // Posting queues ScrollToBottomTask on the ScrollView until after the current pass, when
        // the views just added have been laid out.
        scrollView.post(new ScrollToBottomTask(scrollView, 0));
    }

    /**
     * Renders a preset summary: the period and universe text, three rows of cards for one chosen
     * config, then the disclaimer. A missing configs array returns before anything is added; an
     * empty array still adds the period section and the disclaimer but no cards.
     */
    public final void showConfigs(JSONObject data) {
        JSONArray nc = data.optJSONArray("configs");
        if (nc == null) return;
        String period = data.optString("period", "");
        String universe = data.optString("universe", "");

        container.addView(createSectionHeader("Backtest Period"));
        container.addView(createText(period + "\n" + universe, "text_gray"));

        // The chosen config is the first entry whose label equals best_config_label; null entries
        // are skipped.
        String bestLabel = data.optString("best_config_label", "");
        JSONObject bestRes = null;
        for (int i = 0; i < nc.length(); i++) {
            JSONObject c = nc.optJSONObject(i);
            if (c != null && c.optString("label").equals(bestLabel)) {
                bestRes = c;
                break;
            }
        }
        // With no match the last entry is used, e.g. three configs and an unknown label pick index
        // 2; the text line below still prints best_config_label, not that entry's own label.
        if (bestRes == null && nc.length() > 0) bestRes = nc.optJSONObject(nc.length() - 1);

        if (bestRes != null) {
            double totalRet = bestRes.optDouble("total_return", 0);
            // SPY figures come from the top level of data, so every config is compared with the
            // same benchmark.
            double spyRet = data.optDouble("spy_total_return", 0);
            double alpha = totalRet - spyRet;

            container.addView(createSectionHeader("Best Preset Performance"));
            container.addView(createText(bestLabel, "text_gray"));

            LinearLayout row1 = new LinearLayout(this);
            row1.setOrientation(LinearLayout.HORIZONTAL);
            row1.addView(createStatCard("Total Return",
                    String.format("%+.1f%%", totalRet), "SPY " + String.format("%+.1f%%", spyRet),
                    totalRet >= 0 ? "price_up" : "price_down", true));
            row1.addView(createStatCard("Alpha vs SPY",
                    String.format("%+.1f%%", alpha), "excess return",
                    alpha >= 0 ? "price_up" : "price_down", false));
            container.addView(row1);

            LinearLayout row2 = new LinearLayout(this);
            row2.setOrientation(LinearLayout.HORIZONTAL);
            row2.addView(createStatCard("Annualized",
                    String.format("%+.1f%%", bestRes.optDouble("annualized_return", 0)), "per year",
                    "gold_primary", true));
            row2.addView(createStatCard("Win Rate",
                    String.format("%.1f%%", bestRes.optDouble("win_rate", 0)),
                    bestRes.optInt("n_trades", 0) + " trades", "gold_primary", false));
            container.addView(row2);

            LinearLayout row3 = new LinearLayout(this);
            row3.setOrientation(LinearLayout.HORIZONTAL);
            double sharpe = bestRes.optDouble("sharpe", 0);
            row3.addView(createStatCard("Sharpe",
                    String.format("%.2f", sharpe), "risk-adjusted",
                    sharpe >= 0.5 ? "price_up" : "text_gray", true));
            row3.addView(createStatCard("Max Drawdown",
                    String.format("%.1f%%", bestRes.optDouble("max_drawdown", 0)),
                    "SPY " + String.format("%.1f%%", data.optDouble("spy_max_drawdown", 0)),
                    "price_down", false));
            container.addView(row3);
        }

        addDisclaimer();
    }

    /**
     * Always appends two views to the end of the container: a header and a dark-gray paragraph
     * with 20dp below it.
     */
    public final void addDisclaimer() {
        container.addView(createSectionHeader("Disclaimer"));
        TextView disc = createText(
                "Past performance does not guarantee future results. Backtest results are simulated with 0.1% commission and equal-weight allocation. Not investment advice.",
                "text_dark_gray");
        disc.setPadding(0, dp(4), 0, dp(20));
        container.addView(disc);
    }

    /**
     * Plain 11sp text in a named color; callers change padding or size on the returned view.
     */
    public final TextView createText(String text, String colorName) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(11);
        tv.setTextColor(resolveColor(colorName));
        return tv;
    }

    /**
     * Turns a color resource name into an ARGB value; an unknown name resolves to id 0, for which
     * getColor throws Resources.NotFoundException.
     */
    public final int resolveColor(String name) {
        return getResources().getColor(getResources().getIdentifier(name, "color", getPackageName()));
    }

    /**
     * Scales by the screen density and truncates: dp(6) at density 2.75 is 16.5 and returns 16.
     */
    public final int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * Builds one card of a two-card row: a gray title, a bold 18sp value in the given color, and
     * an optional smaller subtitle. isLeft must be true for the first card of a row and false for
     * the second, or the gap lands on the wrong side.
     */
    public final LinearLayout createStatCard(String title, String value, String subtitle, String valueColor, boolean isLeft) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(getResources().getIdentifier("card_bg", "drawable", getPackageName()));
        card.setPadding(dp(10), dp(10), dp(10), dp(10));
        // Width 0 with weight 1 makes the two cards of a row share its width equally, whatever the
        // length of their text.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        // Gap between the left and right card of a row
        params.rightMargin = isLeft ? dp(6) : 0;
        // Each card puts 6dp only on its inner side, so a pair has a 12dp gap between them and
        // stays flush with the row edges.
        params.leftMargin = isLeft ? 0 : dp(6);
        params.bottomMargin = dp(10);
        card.setLayoutParams(params);

        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(10);
        titleView.setTextColor(resolveColor("text_gray"));
        card.addView(titleView);

        TextView valueView = new TextView(this);
        valueView.setText(value);
        valueView.setTextSize(18);
        valueView.setTypeface(Typeface.DEFAULT_BOLD);
        valueView.setTextColor(resolveColor(valueColor));
        valueView.setPadding(0, dp(1), 0, 0);
        card.addView(valueView);

        // A null or empty subtitle leaves the card with only title and value, so it can be shorter
        // than its neighbor.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView subtitleView = new TextView(this);
            subtitleView.setText(subtitle);
            subtitleView.setTextSize(9);
            subtitleView.setTextColor(resolveColor("text_dark_gray"));
            subtitleView.setPadding(0, dp(1), 0, 0);
            card.addView(subtitleView);
        }
        return card;
    }
}
