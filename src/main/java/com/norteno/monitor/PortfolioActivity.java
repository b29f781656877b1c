/*
 * Builds a paper-trading portfolio screen in code from one JSON object. onCreate inflates the
 * layout, captures the container and progress bar, then starts a FetchTask. renderPortfolio
 * appends views to container in display order: a header card, a risk section with alerts, rows of
 * paired stat cards, one card per open position, and a disclaimer. createStatCard,
 * createPositionCard and addSectionHeader share the dp and getColorByName helpers, which look up
 * colors and drawables by resource name at run time. container must be assigned before any
 * rendering call.
 */
package com.norteno.monitor;

import app.ui.BaseActivity;
import app.ui.ClickActionListener;
import app.ui.FetchTask;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class PortfolioActivity extends BaseActivity {

    /**
     * Receives every view that renderPortfolio and addSectionHeader add. It stays null until
     * onCreate finds it, so rendering earlier throws a NullPointerException, which the catch in
     * renderPortfolio swallows.
     */
    public LinearLayout container;
    public ProgressBar progressBar;

    /**
     * Resolves a color by its resource name at run time. For an unknown name, getIdentifier
     * returns 0 and getColor then throws Resources.NotFoundException, which aborts whichever
     * builder called it.
     */
    public final int getColorByName(String name) {
        int resId = getResources().getIdentifier(name, "color", getPackageName());
        return getResources().getColor(resId);
    }

    /**
     * Converts density-independent pixels to pixels and truncates toward zero: at density 2.625,
     * dp(10) is 26.25 and becomes 26; at density 1 the value is unchanged.
     */
    public final int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Builds one half-width cell of a two-card row. Width 0 with weight 1 makes both cards split
     * the row equally, and the left card's right margin plus the right card's left margin leave a
     * 12dp gap between them. The sub line is skipped only for null; an empty string still adds an
     * empty TextView.
     */
    public final LinearLayout createStatCard(String label, String value, String sub, String color, boolean isLeft) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(getResources().getIdentifier("card_bg", "drawable", getPackageName()));
        card.setPadding(dp(10), dp(10), dp(10), dp(10));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.rightMargin = isLeft ? dp(6) : 0;
        params.leftMargin = isLeft ? 0 : dp(6);
        params.bottomMargin = dp(8);
        card.setLayoutParams(params);

        TextView labelTv = new TextView(this);
        labelTv.setText(label);
        labelTv.setTextSize(9);
        labelTv.setTextColor(getColorByName("text_gray"));
        card.addView(labelTv);

        TextView valueTv = new TextView(this);
        valueTv.setText(value);
        valueTv.setTextSize(17);
        valueTv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        valueTv.setTextColor(getColorByName(color));
        card.addView(valueTv);

        if (sub != null) {
            TextView subTv = new TextView(this);
            subTv.setText(sub);
            subTv.setTextSize(9);
            subTv.setTextColor(getColorByName("text_dark_gray"));
            card.addView(subTv);
        }
        return card;
    }

    /**
     * Renders one position as a card: a row with code, shares and P&L percent, over a detail line.
     * Every field is read with an opt getter, so a missing key yields its default (0, or an empty
     * code) instead of throwing. The card is returned even when filling it fails partway.
     */
    public final LinearLayout createPositionCard(JSONObject pos) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(getResources().getIdentifier("card_bg", "drawable", getPackageName()));
        card.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(6);
        card.setLayoutParams(params);

        try {
            String code = pos.optString("code");
            double pnlPct = pos.optDouble("pnl_pct", 0);
            int shares = pos.optInt("shares", 0);
            double buyPrice = pos.optDouble("buy_price", 0);
            double currentPrice = pos.optDouble("current_price", 0);
            double weight = pos.optDouble("weight", 0);
            int daysHeld = pos.optInt("days_held", 0);
            double vol = pos.optDouble("volatility_daily", 0);

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);

            TextView codeTv = new TextView(this);
            codeTv.setText(code + "  " + shares + " shares");
            codeTv.setTextSize(13);
            codeTv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            codeTv.setTextColor(getColorByName("text_primary"));
            codeTv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(codeTv);

            TextView pnlTv = new TextView(this);
            // The sign is always printed: 3.456 becomes "+3.46%", -1.2 becomes "-1.20%", and the
            // default 0 becomes "+0.00%" in price_up, because the color test is >= 0.
            pnlTv.setText(String.format("%+.2f%%", pnlPct));
            pnlTv.setTextSize(14);
            pnlTv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            pnlTv.setTextColor(getColorByName(pnlPct >= 0 ? "price_up" : "price_down"));
            row.addView(pnlTv);
            card.addView(row);

            TextView detailTv = new TextView(this);
            // weight and vol are printed as they arrive, with no scaling: a weight of 12.34 shows
            // as "12.3% of portfolio". String.format uses the default locale, so the decimal
            // separator follows the device.
            detailTv.setText(String.format("$%.2f \u2192 $%.2f  |  %.1f%% of portfolio  |  %d days held  |  vol %.1f%%",
                    buyPrice, currentPrice, weight, daysHeld, vol));
            detailTv.setTextSize(10);
            detailTv.setTextColor(getColorByName("text_gray"));
            detailTv.setPadding(0, dp(3), 0, 0);
            card.addView(detailTv);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return card;
    }

    /**
     * Appends the whole report to container and never removes existing children, so each call adds
     * another full copy below the last. Missing scalar keys fall back to their opt defaults,
     * notably cash_pct to 100 and risk_level to "UNKNOWN". Any exception stops the build where it
     * happens, leaves the views added so far, and is only printed.
     */
    public final void renderPortfolio(JSONObject data) {
        try {
            int positions = data.optInt("open_positions", 0);
            double dayPnl = data.optDouble("day_pnl", 0);
            double totalPnl = data.optDouble("total_pnl_pct", 0);
            double totalPnlDollar = data.optDouble("total_pnl", 0);
            String riskLevel = data.optString("risk_level", "UNKNOWN");
            double annualVol = data.optDouble("portfolio_volatility_annual", 0);
            double cashPct = data.optDouble("cash_pct", 100);
            double cashRemaining = data.optDouble("cash_remaining", 0);
            // Read as a string and shown verbatim, so the default produces "0% top3".
            String top3Weight = data.optString("top3_weight", "0");
            double totalValue = data.optDouble("total_value", 0);
            double totalCost = data.optDouble("total_cost", 0);
            JSONObject bestPos = data.optJSONObject("best_position");
            JSONObject worstPos = data.optJSONObject("worst_position");
            JSONArray alerts = data.optJSONArray("alerts");

            // Header card
            LinearLayout headerCard = new LinearLayout(this);
            headerCard.setOrientation(LinearLayout.VERTICAL);
            headerCard.setBackgroundResource(getResources().getIdentifier("card_bg", "drawable", getPackageName()));
            headerCard.setPadding(dp(16), dp(16), dp(16), dp(16));

            TextView headerTitle = new TextView(this);
            headerTitle.setText("Paper Trading Portfolio");
            headerTitle.setTextSize(12);
            headerTitle.setTextColor(getColorByName("text_gray"));
            headerCard.addView(headerTitle);

            TextView totalVal = new TextView(this);
            // The comma flag groups thousands: 12345.6 shows as "$12,345.60".
            totalVal.setText("$" + String.format("%,.2f", totalValue));
            totalVal.setTextSize(28);
            totalVal.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            totalVal.setTextColor(getColorByName("text_primary"));
            headerCard.addView(totalVal);

            TextView pnlRow = new TextView(this);
            // The color depends only on totalPnl, so a negative day P&L is still drawn in price_up
            // whenever totalPnl >= 0.
            pnlRow.setText(String.format("%+.2f%% overall  |  $%+.2f today", totalPnl, dayPnl));
            pnlRow.setTextSize(12);
            pnlRow.setTextColor(totalPnl >= 0 ? getColorByName("price_up") : getColorByName("price_down"));
            headerCard.addView(pnlRow);
            container.addView(headerCard);

            // Risk
            String riskColor = riskLevel.equals("HIGH") ? "price_down" : 
                    riskLevel.equals("MEDIUM") ? "gold_primary" : "price_up";
            addSectionHeader("Risk Assessment");
            TextView riskTv = new TextView(this);
            // %.0f rounds the annual volatility, so 23.6 shows as "24%".
            riskTv.setText("Risk Level: " + riskLevel + "  (est. annual vol " + 
                    String.format("%.0f%%", annualVol) + ")");
            riskTv.setTextSize(14);
            riskTv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            // riskColor maps "HIGH" to price_down, "MEDIUM" to gold_primary, and every other value
            // to price_up, including the "UNKNOWN" default and lowercase spellings, because equals
            // is case-sensitive.
            riskTv.setTextColor(getColorByName(riskColor));
            riskTv.setPadding(0, dp(4), 0, dp(8));
            container.addView(riskTv);

            // alerts is optional. optString turns each element into text, so a non-string entry
            // appears in its string form.
            if (alerts != null) {
                for (int i = 0; i < alerts.length(); i++) {
                    TextView alertTv = new TextView(this);
                    alertTv.setText(alerts.optString(i));
                    alertTv.setTextSize(11);
                    alertTv.setTextColor(getColorByName("text_primary"));
                    alertTv.setPadding(0, dp(3), 0, dp(3));
                    container.addView(alertTv);
                }
            }

            // Metrics
            addSectionHeader("Portfolio Metrics");
            LinearLayout row1 = new LinearLayout(this);
            row1.setOrientation(LinearLayout.HORIZONTAL);
            row1.addView(createStatCard("Positions", String.valueOf(positions), top3Weight + "% top3", "text_primary", true));
            // %,.0f rounds the cost basis to whole dollars. Passing "" rather than null adds an
            // empty sub line to this card.
            row1.addView(createStatCard("Cost Basis", "$" + String.format("%,.0f", totalCost), "", "text_gray", false));
            container.addView(row1);

            LinearLayout row2 = new LinearLayout(this);
            row2.setOrientation(LinearLayout.HORIZONTAL);
            // cashPct is concatenated as a double, so it always carries a decimal: 42.5 shows
            // "42.5% cash" and the default 100 shows "100.0% cash".
            row2.addView(createStatCard("Cash", "$" + String.format("%,.0f", cashRemaining), cashPct + "% cash", "gold_primary", true));
            row2.addView(createStatCard("Total P&L", String.format("%+.2f%%", totalPnl), "$" + String.format("%,.2f", totalPnlDollar), totalPnl >= 0 ? "price_up" : "price_down", false));
            container.addView(row2);

            // The best/worst row appears only when both objects exist. pnl_pct is read without a
            // default, so a missing value is NaN and formats as "NaN".
            if (bestPos != null && worstPos != null) {
                LinearLayout row3 = new LinearLayout(this);
                row3.setOrientation(LinearLayout.HORIZONTAL);
                row3.addView(createStatCard("Best", bestPos.optString("code"), String.format("%+.1f%%", bestPos.optDouble("pnl_pct")), "price_up", true));
                row3.addView(createStatCard("Worst", worstPos.optString("code"), String.format("%+.1f%%", worstPos.optDouble("pnl_pct")), "price_down", false));
                container.addView(row3);
            }

            // Positions
            addSectionHeader("Open Positions");
            JSONArray posArr = data.optJSONArray("positions");
            if (posArr != null) {
                for (int i = 0; i < posArr.length(); i++) {
                    // Unlike the opt getters above, getJSONObject throws for a non-object element.
                    // That ends the loop and, through the outer catch, also skips the disclaimer.
                    container.addView(createPositionCard(posArr.getJSONObject(i)));
                }
            }

            // Disclaimer
            TextView disclaimer = new TextView(this);
            disclaimer.setText("\nPaper trading only. Not investment advice.");
            disclaimer.setTextSize(9);
            disclaimer.setTextColor(getColorByName("text_dark_gray"));
            disclaimer.setPadding(0, dp(12), 0, dp(20));
            container.addView(disclaimer);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds directly to container, so each header lands between sections in call order.
     */
    public final void addSectionHeader(String title) {
        TextView header = new TextView(this);
        header.setText(title);
        header.setTextSize(13);
        header.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        header.setTextColor(getColorByName("gold_primary"));
        header.setPadding(0, dp(18), 0, dp(8));
        container.addView(header);
    }

    /**
     * Closes this activity, returning to whatever screen is beneath it on the back stack.
     */
    public void backClick(android.view.View v) {
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are resolved by name. A missing name gives id 0, findViewById then
        // returns null, and the chained setOnClickListener throws.
        setContentView(getResources().getIdentifier("activity_portfolio", "layout", getPackageName()));

        findViewById(getResources().getIdentifier("btnBack", "id", getPackageName()))
                .setOnClickListener(new ClickActionListener(this, 9));

        container = (LinearLayout) findViewById(getResources().getIdentifier("container", "id", getPackageName()));
        progressBar = (ProgressBar) findViewById(getResources().getIdentifier("progressBar", "id", getPackageName()));

        // Started only after container and progressBar have been assigned.
        new FetchTask(this, 7).execute(new Void[0]);
    }
}
