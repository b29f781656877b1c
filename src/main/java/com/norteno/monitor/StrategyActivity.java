/*
 * Turns a free-text strategy description into a server request and shows the returned backtest as
 * cards and text rows. onCreate finds the layout views by resource name and stores them in public
 * fields. It then wires the back, generate and example-text listeners. onGenerateClicked checks
 * the input and the login, clears old results and starts a FetchTask. renderStats adds views to
 * container from the response JSON and adds progressBar again as the last child, and the clearing
 * loop keeps the bar when it sits there. The card, text and header builders all size through
 * dpToPx and color through getColorByName.
 */
package com.norteno.monitor;

import app.ui.BaseActivity;
import app.ui.AppUtils;
import app.ui.CopyToInputListener;
import app.ui.FetchTask;
import app.ui.PermissionDialogClickListener;
import app.ui.ScrollToBottomTask;
import app.ui.StrategyClickListener;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Strategy builder: the user describes a strategy in natural language,
 * the server generates and backtests it, and the results are displayed.
 */
public class StrategyActivity extends BaseActivity {

    public static final int ZERO_VALUE = 0;

    /**
     * Public fields, set in onCreate; they are null before it runs.
     */
    public EditText etStrategy;
    public Button btnGenerate;
    public LinearLayout container;
    public ProgressBar progressBar;
    public TextView tvExplanation;

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        // The layout and every id are found by name at runtime through getIdentifier. A name with
        // no matching resource gives 0, and the call that uses it then fails, so these names must
        // match the resource files exactly.
        setContentView(getResources().getIdentifier("activity_strategy", "layout", getPackageName()));

        // The integer given to StrategyClickListener picks its action: 0 is used for the back
        // button and 1 for the generate button.
        findViewById(getResources().getIdentifier("btnBack", "id", getPackageName())).setOnClickListener(new StrategyClickListener(this, 0));

        container = (LinearLayout) findViewById(getResources().getIdentifier("container", "id", getPackageName()));

        progressBar = (ProgressBar) findViewById(getResources().getIdentifier("progressBar", "id", getPackageName()));
        btnGenerate = (Button) findViewById(getResources().getIdentifier("btnGenerate", "id", getPackageName()));
        etStrategy = (EditText) findViewById(getResources().getIdentifier("etStrategy", "id", getPackageName()));
        tvExplanation = (TextView) findViewById(getResources().getIdentifier("tvExplanation", "id", getPackageName()));
        btnGenerate.setOnClickListener(new StrategyClickListener(this, 1));
        TextView ex1 = (TextView) findViewById(getResources().getIdentifier("tvExample1", "id", getPackageName()));
        TextView ex2 = (TextView) findViewById(getResources().getIdentifier("tvExample2", "id", getPackageName()));
        TextView ex3 = (TextView) findViewById(getResources().getIdentifier("tvExample3", "id", getPackageName()));
        // Each example view goes to CopyToInputListener together with its own index, 0, 1 or 2.
        ex1.setOnClickListener(new CopyToInputListener(this, ex1, 0));
        ex2.setOnClickListener(new CopyToInputListener(this, ex2, 1));
        ex3.setOnClickListener(new CopyToInputListener(this, ex3, 2));
    }

    // ====================================================================
    // API call
    // ====================================================================

    public void onGenerateClicked(View v) {
        // The text is trimmed before the check, so input made only of spaces counts as empty and
        // shows the field error instead of sending a request.
        String query = etStrategy.getText().toString().trim();
        if (query.isEmpty()) {
            etStrategy.setError("Describe your strategy first");
            return;
        }
        // Login is checked after the empty check, so an empty field never opens the sign-in
        // dialog. The dialog's positive button goes to PermissionDialogClickListener with code 2,
        // and the negative button only closes it.
        if (!AppUtils.isLoggedIn(this)) {
            new AlertDialog.Builder(this)
                .setTitle(R.string.sign_in_required)
                .setMessage(R.string.sign_in_required_msg)
                .setPositiveButton(R.string.login, new PermissionDialogClickListener(this, 2))
                .setNegativeButton(R.string.cancel, null).show();
            return;
        }
        // The button is disabled before the request so that a second tap cannot start another
        // fetch. In this class, the catch below is the only place that enables it again.
        btnGenerate.setEnabled(false);
        btnGenerate.setText("Generating...");
        progressBar.setVisibility(View.VISIBLE);
        tvExplanation.setVisibility(View.GONE);
        // Clear previous results, keeping the first two children and the progress bar
        while (container.getChildCount() > 2) {
            // Trace for children [A, B, bar, X, Y]: Y and X are removed, then the bar is last at
            // index 2, so the loop stops with [A, B, bar]. After a render the bar is last, as in
            // [A, B, X, Y, bar], and the bar branch removes the view just before it until [A, B,
            // bar] is left. If the bar is not in container at all, everything after index 1 is
            // removed.
            int last = container.getChildCount() - 1;
            if (container.getChildAt(last) != progressBar) {
                container.removeViewAt(last);
            } else if (last > 2) {
                container.removeViewAt(last - 1);
            } else break;
        }

        try {
            // URLEncoder turns spaces into '+' and escapes reserved characters, so the description
            // can go straight into the q parameter. encode declares UnsupportedEncodingException,
            // and the catch below handles it.
            String encoded = URLEncoder.encode(query, "UTF-8");
            // The request runs through FetchTask with code 10. This method returns at once and
            // leaves the loading state set above.
            new FetchTask(this, 10).execute(new String[]{"https://app.example/api/app/strategy/generate?q=" + encoded});
        } catch (Exception e) {
            // If the request cannot start, the button and the progress bar are restored. The
            // results area stays cleared and tvExplanation stays hidden.
            btnGenerate.setEnabled(true);
            btnGenerate.setText("Generate & Backtest");
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * A plain 11sp label in a named color resource. renderStats changes its padding or size
     * afterwards where it needs to.
     */
    public final TextView createText(String text, String colorName) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(11);
        tv.setTextColor(getColorByName(colorName));
        return tv;
    }

    public final int getColorByName(String name) {
        // A color name such as "price_up" is found at runtime. A name with no color resource gives
        // id 0, and getColor then throws Resources.NotFoundException.
        return getResources().getColor(getResources().getIdentifier(name, "color", getPackageName()));
    }

    public final int dpToPx(int dp) {
        // The result is truncated, not rounded: 10dp at density 2.75 gives 27.5, which returns 27
        // px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    public final LinearLayout createStatCard(String label, String value, String sub, String valueColor, boolean first) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(getResources().getIdentifier("card_bg", "drawable", getPackageName()));
        card.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
        // A width of 0 with weight 1 makes the two cards in a row share its width equally. The
        // first card gets a 6dp right margin and the second a 6dp left margin, which leaves a 12dp
        // gap between them.
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        cardLp.rightMargin = first ? dpToPx(6) : 0;
        cardLp.leftMargin = first ? 0 : dpToPx(6);
        cardLp.bottomMargin = dpToPx(10);
        card.setLayoutParams(cardLp);

        TextView tvLbl = new TextView(this);
        tvLbl.setText(label);
        tvLbl.setTextSize(10);
        tvLbl.setTextColor(getColorByName("text_gray"));
        card.addView(tvLbl);

        TextView tvVal = new TextView(this);
        tvVal.setText(value);
        tvVal.setTextSize(18);
        tvVal.setTypeface(Typeface.DEFAULT_BOLD);
        tvVal.setTextColor(getColorByName(valueColor));
        tvVal.setPadding(0, dpToPx(1), 0, 0);
        card.addView(tvVal);

        // The sub line is optional: when sub is null or empty, the card holds only the label and
        // the value.
        if (sub != null && !sub.isEmpty()) {
            TextView tvSub = new TextView(this);
            tvSub.setText(sub);
            tvSub.setTextSize(9);
            tvSub.setTextColor(getColorByName("text_dark_gray"));
            tvSub.setPadding(0, dpToPx(1), 0, 0);
            card.addView(tvSub);
        }
        return card;
    }

    public final void renderStats(JSONObject data) {
        // A response with no stats object adds nothing, not even the engine line or the
        // explanation, and leaves the loading state as it was.
        JSONObject stats = data.optJSONObject("stats");
        if (stats == null) return;

        // Only the exact value "llm" picks the first text and color. A missing engine defaults to
        // "rules", and any other value also gets the rules-engine text.
        String engine = data.optString("engine", "rules");
        TextView tvEngine = new TextView(this);
        if ("llm".equals(engine)) {
            tvEngine.setText("\ud83e\udd16 Parsed by AI (LLM)");
            tvEngine.setTextColor(0xFF00CC66);
        } else {
            tvEngine.setText("\ud83d\udcca Parsed by rules engine");
            tvEngine.setTextColor(0xFFD4AF37);
        }
        tvEngine.setTextSize(11);
        tvEngine.setPadding(0, dpToPx(8), 0, dpToPx(4));
        container.addView(tvEngine);

        // Explanation bullets
        JSONArray explArr = data.optJSONArray("explanation");
        if (explArr != null && explArr.length() > 0) {
            // The bullets are joined on one line with "  |  " between them. For ["a", "b"] with
            // confidence "high", the text is "a  |  b  (high confidence)". A missing or empty
            // array leaves tvExplanation hidden, as onGenerateClicked left it.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < explArr.length(); i++) {
                if (i > 0) sb.append("  |  ");
                sb.append(explArr.optString(i));
            }
            String conf = data.optString("confidence", "");
            if (!conf.isEmpty()) sb.append("  (").append(conf).append(" confidence)");
            tvExplanation.setText(sb.toString());
            tvExplanation.setVisibility(View.VISIBLE);
        }

        String label = data.optString("label", "Custom Strategy");
        double totalReturn = stats.optDouble("total_return", 0);
        double spyReturn = data.optDouble("spy_total_return", 0);
        // Alpha is the plain difference of the two percent values. A total of 12.3 and SPY of 8.1
        // give 4.2, shown as "+4.2%". A missing field counts as 0.
        double alpha = totalReturn - spyReturn;

        // Header
        container.addView(createSectionHeader("Strategy"));
        container.addView(createText(label, "text_gray"));

        // ── Row 1: Total Return + vs SPY ──
        LinearLayout row1 = new LinearLayout(this);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        // The %+.1f pattern always prints a sign and one decimal, so -3.46 shows as "-3.5%". For
        // the color, a value of exactly 0 counts as a gain.
        row1.addView(createStatCard("Total Return",
                String.format("%+.1f%%", totalReturn),
                "SPY " + String.format("%+.1f%%", spyReturn),
                totalReturn >= 0 ? "price_up" : "price_down", true));
        row1.addView(createStatCard("Alpha vs SPY",
                String.format("%+.1f%%", alpha), "excess return",
                alpha >= 0 ? "price_up" : "price_down", false));
        container.addView(row1);

        // ── Row 2: Annualized + Win Rate ──
        LinearLayout row2 = new LinearLayout(this);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        row2.addView(createStatCard("Annualized",
                String.format("%+.1f%%", stats.optDouble("annualized_return", 0)),
                "per year", "gold_primary", true));
        // The win rate is printed without a forced sign. Its sub line shows n_trades as an integer
        // and falls back to "0 trades".
        row2.addView(createStatCard("Win Rate",
                String.format("%.1f%%", stats.optDouble("win_rate", 0)),
                stats.optInt("n_trades", 0) + " trades", "gold_primary", false));
        container.addView(row2);

        // ── Row 3: Sharpe + Max Drawdown ──
        LinearLayout row3 = new LinearLayout(this);
        row3.setOrientation(LinearLayout.HORIZONTAL);
        // Sharpe is read twice with the same key and default. From 0.5 upward it is colored
        // price_up, so 0.49 stays gray and 0.5 is colored.
        row3.addView(createStatCard("Sharpe",
                String.format("%.2f", stats.optDouble("sharpe", 0)),
                "risk-adjusted",
                stats.optDouble("sharpe", 0) >= 0.5 ? "price_up" : "text_gray", true));
        // Both drawdowns are printed as received, with one decimal and no forced sign, and this
        // card is always colored price_down.
        row3.addView(createStatCard("Max Drawdown",
                String.format("%.1f%%", stats.optDouble("max_drawdown", 0)),
                "SPY " + String.format("%.1f%%", data.optDouble("spy_max_drawdown", 0)),
                "price_down", false));
        container.addView(row3);

        // ── Row 4: Profit Factor + Avg Return ──
        LinearLayout row4 = new LinearLayout(this);
        row4.setOrientation(LinearLayout.HORIZONTAL);
        row4.addView(createStatCard("Profit Factor",
                String.format("%.2f", stats.optDouble("profit_factor", 0)),
                "wins/losses", "gold_primary", true));
        // The average per trade keeps two decimals and a sign. The average win and loss in its sub
        // line use one decimal and no forced sign.
        row4.addView(createStatCard("Avg/Trade",
                String.format("%+.2f%%", stats.optDouble("avg_return", 0)),
                "win " + String.format("%.1f%%", stats.optDouble("avg_win", 0)) +
                " / loss " + String.format("%.1f%%", stats.optDouble("avg_loss", 0)),
                "text_gray", false));
        container.addView(row4);

        // Exit distribution
        JSONObject exits = stats.optJSONObject("exit_reasons");
        if (exits != null && exits.length() > 0) {
            StringBuilder exitTxt = new StringBuilder("Exits: ");
            JSONArray names = exits.names();
            // Each key is shown with its count, in the order names() returns them. "stop" becomes
            // "stop-loss", "eod" becomes "end", and other keys pass through unchanged. For
            // example, {"stop":3,"time":5} becomes "Exits: stop-loss: 3 | time: 5".
            if (names != null) for (int i = 0; i < names.length(); i++) {
                String r = names.optString(i);
                String exitLabel = r.equals("time") ? "time" : r.equals("stop") ? "stop-loss" : r.equals("eod") ? "end" : r;
                if (i > 0) exitTxt.append(" | ");
                exitTxt.append(exitLabel).append(": ").append(exits.optInt(r));
            }
            TextView tvExit = createText(exitTxt.toString(), "text_gray");
            tvExit.setPadding(0, dpToPx(4), 0, dpToPx(8));
            container.addView(tvExit);
        }

        // Trade log — last 10
        JSONArray trades = data.optJSONArray("recent_trades");
        if (trades != null && trades.length() > 0) {
            container.addView(createSectionHeader("Recent Trades"));
            // At most the entries at indexes 0 to 9 are shown. An entry that is not an object is
            // skipped but still uses up one of the ten places.
            int show = Math.min(trades.length(), 10);
            for (int i = 0; i < show; i++) {
                JSONObject t = trades.optJSONObject(i);
                if (t == null) continue;
                double ret = t.optDouble("return", 0);
                String reason = t.optString("exit_reason", "");
                String tag = reason.equals("stop") ? " [SL]" : "";
                // Each row shows the code, the signed return, the score and the exit date, with "
                // [SL]" added for a stop exit. A return of 1.234, score 7.0 and date "d" give
                // "CODE  +1.23%  (7.0)  d [SL]". Only a return above 0 is colored price_up, so
                // exactly 0 shows as price_down.
                TextView row = createText(String.format("%s  %+.2f%%  (%.1f)  %s%s",
                        t.optString("code"), ret,
                        t.optDouble("score", 0),
                        t.optString("exit_date", ""), tag),
                        ret > 0 ? "price_up" : "price_down");
                row.setPadding(0, dpToPx(5), 0, dpToPx(5));
                row.setTextSize(12);
                container.addView(row);
            }
        }

        // Disclaimer
        container.addView(createSectionHeader("Disclaimer"));
        TextView disc = createText("Past performance does not guarantee future results. " +
                "Backtest results are simulated with 0.1% commission and equal-weight allocation. " +
                "Not investment advice.", "text_dark_gray");
        disc.setPadding(0, dpToPx(4), 0, dpToPx(20));
        container.addView(disc);

        // Move progress bar to end; it is still a child of container, so it is taken out first
        container.removeView(progressBar);
        container.addView(progressBar);

        final ScrollView sv = (ScrollView) findViewById(getResources().getIdentifier("scrollView", "id", getPackageName()));
        // The scroll is posted to the ScrollView's queue so that it runs after the views added
        // above have been laid out.
        sv.post(new ScrollToBottomTask(sv, 1));
    }

    /**
     * Headers are 13sp, bold and gold_primary, with 16dp above and 8dp below. They split the
     * strategy, trade and disclaimer groups.
     */
    public final TextView createSectionHeader(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(13);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextColor(getColorByName("gold_primary"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dpToPx(16);
        lp.bottomMargin = dpToPx(8);
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * Closes the activity; the View parameter lets it act as a click handler.
     */
    public void onBackClicked(View v) { finish(); }

}
