/*
 * Works out what an investment in a stock made a number of days ago would be worth now, from the
 * stock's daily bars. The amount buys shares at the close of the first bar on or after the start
 * date (the last bar's date minus days); the value now uses the last close. The result goes to the
 * dialog's result view, or to a dialog of its own when the what-if dialog has already closed.
 */
package app.ui;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WhatIfTask extends AsyncTask<Void, Void, String> {
    public String code;
    public double amount;
    public int days;
    public TextView resultView;

    @Override
    protected final String doInBackground(Void... params) {
        try {
            JSONObject result = new JSONObject(AppUtils.fetchUrl(15000,
                    "https://app.chartservice.example/api/app/kline/" + Uri.encode(code) + "?days=180"));
            if (result.has("error") && !result.isNull("error")) {
                return "Load failed: " + result.optString("error");
            }
            JSONArray bars = result.optJSONArray("data");
            if (bars == null || bars.length() < 2) {
                return "Not enough price history for " + code;
            }
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            JSONObject last = bars.getJSONObject(bars.length() - 1);
            Date lastDate = fmt.parse(last.getString("time"));
            Date startDate = new Date(lastDate.getTime() - days * 86400000L);
            // The first bar dated on or after the start date is the buy; with fewer days of
            // history than asked for, the oldest bar is used.
            JSONObject first = bars.getJSONObject(0);
            for (int i = 0; i < bars.length(); i++) {
                JSONObject bar = bars.getJSONObject(i);
                if (!fmt.parse(bar.getString("time")).before(startDate)) {
                    first = bar;
                    break;
                }
            }
            double buyPrice = first.getDouble("close");
            double lastPrice = last.getDouble("close");
            double shares = amount / buyPrice;
            double value = shares * lastPrice;
            double pnl = value - amount;
            return String.format(Locale.US,
                    "Bought %s on %s at $%.2f: %.4f shares for $%,.2f\n"
                            + "Worth on %s at $%.2f: $%,.2f\n"
                            + "Profit/loss: %s (%+.2f%%)",
                    code, first.getString("time"), buyPrice, shares, amount,
                    last.getString("time"), lastPrice, value,
                    AppUtils.formatSignedDollar(pnl), pnl / amount * 100);
        } catch (Exception e) {
            return "Load failed: " + e.getMessage();
        }
    }

    @Override
    protected final void onPostExecute(String text) {
        resultView.setText(text);
        resultView.setVisibility(View.VISIBLE);
        // The what-if dialog closes when Calculate is pressed, taking the result view with it.
        if (!resultView.isAttachedToWindow()) {
            new AlertDialog.Builder(resultView.getContext())
                    .setTitle("What If? " + code)
                    .setMessage(text)
                    .setPositiveButton("OK", null)
                    .show();
        }
    }
}
