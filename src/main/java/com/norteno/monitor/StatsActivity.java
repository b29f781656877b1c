/*
 * Shows the track record of closed trades. onCreate inflates the layout by name, binds the
 * summary, monthly and trades containers and the two buttons (refresh through StatsClickListener
 * 0, backtest through 1), then starts FetchTask 9. That task fetches the stats and recent trades
 * with fetchUrl and fills the containers through the row builders below, in one of two layouts
 * chosen by market mode. All rows are built in code on the dark page, in the literal colours the
 * task itself uses.
 */
package com.norteno.monitor;

import app.ui.AppUtils;
import app.ui.BaseActivity;
import app.ui.FetchTask;
import app.ui.StatsClickListener;
import app.ui.ViewFactory;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

public class StatsActivity extends BaseActivity {

    /** The application context, kept so the static fetchUrl can add the sign-in header. */
    public static Context appContext;

    public LinearLayout summaryContainer;
    public LinearLayout monthlyContainer;
    public LinearLayout tradesContainer;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        setContentView(getResources().getIdentifier("activity_stats", "layout", getPackageName()));

        summaryContainer = (LinearLayout) findViewById(idOf("summaryContainer"));
        monthlyContainer = (LinearLayout) findViewById(idOf("monthlyContainer"));
        tradesContainer = (LinearLayout) findViewById(idOf("tradesContainer"));
        findViewById(idOf("btnRefresh")).setOnClickListener(new StatsClickListener(this, 0));
        findViewById(idOf("btnBacktest")).setOnClickListener(new StatsClickListener(this, 1));

        addNoteText(summaryContainer, getString(R.string.stats_loading));
        // FetchTask 9 casts its params to Void[], so an explicit empty Void array is passed.
        new FetchTask(this, 9).execute(new Void[0]);
    }

    /**
     * Plain GET of url with the sign-in header when signed in. Returns the body read as UTF-8, or
     * null when the request fails or answers an error status.
     */
    public static String fetchUrl(String url) {
        try {
            return AppUtils.fetchUrlOrThrow(20000, appContext, url);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A money amount with its note on a second line, e.g. "$12.50\n2026-01-05". A missing amount
     * shows a dash, and a blank note adds no second line.
     */
    public static String formatAmountWithNote(JSONObject obj, String amountKey, String noteKey) {
        double amount = AppUtils.optFiniteDouble(obj, amountKey);
        String text = Double.isNaN(amount) ? "—" : String.format(Locale.US, "$%.2f", amount);
        String note = AppUtils.optTrimmedString(obj, noteKey);
        return note.isEmpty() ? text : text + "\n" + note;
    }

    public final int idOf(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    public final int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    public final void addNoteText(LinearLayout container, String text) {
        TextView note = ViewFactory.createTextView(this, text, 12, 0xFF9A9AA8);
        note.setPadding(0, dp(6), 0, dp(6));
        container.addView(note);
    }

    public final void addSectionHeader(LinearLayout container, String title) {
        TextView header = ViewFactory.createTextView(this, title, 13, 0xFFD4AF37);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setPadding(0, dp(18), 0, dp(8));
        container.addView(header);
    }

    public final void addSpacer(LinearLayout container, int heightDp) {
        View spacer = new View(this);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(1, dp(heightDp)));
        container.addView(spacer);
    }

    /** Adds a row with the label on the left and the value on the right, and returns the value view. */
    public final TextView addLabelValueRow(LinearLayout container, String label, String value) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(5), 0, dp(5));
        TextView labelView = ViewFactory.createTextView(this, label, 13, 0xFF9A9AA8);
        row.addView(labelView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView valueView = ViewFactory.createTextView(this, value, 14, 0xFFE8E8E8);
        valueView.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(valueView);
        container.addView(row);
        return valueView;
    }

    public final void addColoredRow(LinearLayout container, String label, String value, int color) {
        addLabelValueRow(container, label, value).setTextColor(color);
    }

    /**
     * The best or worst trade in the summary: the label text for key, then code and P&L percent,
     * green for a gain and red for a loss. A missing trade adds nothing.
     */
    public final void addPnlLine(JSONObject trade, String key) {
        if (trade == null) {
            return;
        }
        double pct = AppUtils.optDoubleOrZero(trade, "pnl_pct");
        TextView value = addLabelValueRow(summaryContainer, AppUtils.getUsLocalized(this, key),
                AppUtils.optTrimmedString(trade, "code") + "  " + String.format(Locale.US, "%+.2f%%", pct));
        value.setTextColor(pct >= 0 ? 0xFF159A6B : 0xFFD64550);
    }

    /** One row of the trades table: fixed-width cells, all in the given colour. */
    public final void addTableRow(LinearLayout table, String[] cells, int color) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(4), 0, dp(4));
        for (String cell : cells) {
            TextView tv = ViewFactory.createTextView(this, cell, 12, color);
            row.addView(tv, new LinearLayout.LayoutParams(dp(88), LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        table.addView(row);
    }

    /** A KPI tile taking an equal share of its row: a small label over a large value. */
    public final View createStatTile(String label, String value, int color) {
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setBackgroundResource(getResources().getIdentifier("card_bg", "drawable", getPackageName()));
        tile.setPadding(dp(10), dp(10), dp(10), dp(10));
        tile.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tile.addView(ViewFactory.createTextView(this, label, 10, 0xFF9A9AA8));
        TextView valueView = ViewFactory.createTextView(this, value, 18, color);
        valueView.setTypeface(Typeface.DEFAULT_BOLD);
        tile.addView(valueView);
        return tile;
    }

    /** The best or worst trade: label, name and code, and the P&L percent coloured by best. */
    public final void addPositionRow(LinearLayout container, String label, String name, String code, double pnlPct, boolean best) {
        addLabelValueRow(container, label, String.format(Locale.US, "%+.2f%%", pnlPct))
                .setTextColor(best ? 0xFF00C853 : 0xFFFF5252);
        addNoteText(container, name.equals(code) ? code : name + "  " + code);
    }

    /** One engine's results: its title, then trades, wins and win rate, and its total P&L. */
    public final void addTradeSummary(LinearLayout container, String title, int total, int wins, double winRate, double totalPnl) {
        TextView titleView = ViewFactory.createTextView(this, title, 14, 0xFFE8E8E8);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        container.addView(titleView);
        addLabelValueRow(container, String.format(Locale.US, "%d trades · %d wins · %.1f%% win rate", total, wins, winRate),
                String.format(Locale.US, "%+.2f", totalPnl)).setTextColor(totalPnl >= 0 ? 0xFF00C853 : 0xFFFF5252);
    }

    /** A ranked performer: "#rank name code" over its dates, with the P&L percent on the right. */
    public final void addRankedRow(double pnlPct, int rank, LinearLayout container, String name, String code, String dates) {
        String title = "#" + rank + "  " + (name.equals(code) ? code : name + "  " + code);
        addLabelValueRow(container, title, String.format(Locale.US, "%+.2f%%", pnlPct))
                .setTextColor(pnlPct >= 0 ? 0xFF00C853 : 0xFFFF5252);
        addNoteText(container, dates);
    }

    /** A recent trade: name and code over its dates and holding days, with the P&L percent. */
    public final void addTradeRow(double pnlPct, int holdDays, LinearLayout container, String name, String code, String dates) {
        addLabelValueRow(container, name.equals(code) ? code : name + "  " + code, String.format(Locale.US, "%+.2f%%", pnlPct))
                .setTextColor(pnlPct >= 0 ? 0xFF00C853 : 0xFFFF5252);
        addNoteText(container, dates + "  ·  " + holdDays + (holdDays == 1 ? " day" : " days"));
    }
}
