/*
 * Loads one optional section for StockDetailActivity on a background thread and appends it as a
 * card to contentContainer. Mode 0 fetches insider data and returns its data object; any other
 * mode fetches company news and returns data.news. Any network or parse failure returns null, and
 * onPostExecute adds nothing for null or an empty list, so the section is simply absent. Each card
 * is appended when its own task finishes, so the order of the two cards depends on which request
 * completes first.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norteno.monitor.StockDetailActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StockDataLoadTask extends AsyncTask<Void, Void, Object> {
    /**
     * Chooses both the endpoint in doInBackground and the renderer in onPostExecute. The two
     * switches must agree, because the result is cast to JSONObject or JSONArray by mode.
     */
    public final int mode;
    public final StockDetailActivity activity;
    public final String symbol;

    public StockDataLoadTask(StockDetailActivity activity, String symbol, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
        this.symbol = symbol;
    }

    @Override
    public final Object doInBackground(Void... voids) {
        HttpURLConnection conn = null;
        switch (this.mode) {
            case 0:
                try {
                    URL url = new URL("https://app.example/api/app/insider/" + symbol);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);
                    // getInputStream throws for status 400 or above, and the catch turns that into
                    // null, so an error response hides the card.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();
                    JSONObject resp = new JSONObject(sb.toString());
                    // Returns null when the response has no data object, which is treated the same
                    // as a failure.
                    return resp.optJSONObject("data");
                } catch (Exception ignored) {
                    return null;
                } finally {
                    if (conn != null) conn.disconnect();
                }
            default:
                try {
                    URL url = new URL("https://app.example/api/app/company-news/" + symbol);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();
                    JSONObject resp = new JSONObject(sb.toString());
                    JSONObject data = resp.optJSONObject("data");
                    if (data != null) {
                        // The news array, or null when data has none.
                        return data.optJSONArray("news");
                    }
                    return null;
                } catch (Exception ignored) {
                    return null;
                } finally {
                    if (conn != null) conn.disconnect();
                }
        }
    }

    @Override
    public final void onPostExecute(Object result) {
        switch (this.mode) {
            case 0:
                JSONObject data = (JSONObject) result;
                if (data != null) {
                    JSONArray txns = data.optJSONArray("transactions");
                    // A missing or empty transactions array skips the whole card, even when
                    // sentiment data is present.
                    if (txns != null && txns.length() != 0) {
                        // The background is looked up by name at run time. If no drawable has that
                        // name the id is 0, and setBackgroundResource(0) leaves the card without a
                        // background.
                        int goldBgRes = activity.getResources().getIdentifier("card_bg_gold", "drawable", activity.getPackageName());
                        LinearLayout card = new LinearLayout(activity);
                        card.setOrientation(LinearLayout.VERTICAL);
                        card.setBackgroundResource(goldBgRes);
                        card.setPadding(activity.dp(18), activity.dp(16), activity.dp(18), activity.dp(16));
                        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        cp.bottomMargin = activity.dp(14);
                        cp.topMargin = activity.dp(4);
                        card.setLayoutParams(cp);
                        activity.addSectionTitle(card, "Insider Activity");
                        JSONObject sentiment = data.optJSONObject("sentiment");
                        if (sentiment != null) {
                            // A missing mspr reads as 0.0, which takes the else branch. For
                            // example, 12.34 shows BULLISH (+12.3%) and -5 shows BEARISH (-5.0%).
                            double mspr = sentiment.optDouble("mspr", 0.0);
                            TextView sentLabel = new TextView(activity);
                            String sentText;
                            if (mspr > 0.0) {
                                sentText = "Insider Sentiment: BULLISH (+" + String.format("%.1f", mspr) + "%)";
                                sentLabel.setTextColor(Color.parseColor("#FF4444"));
                            } else {
                                sentText = "Insider Sentiment: BEARISH (" + String.format("%.1f", mspr) + "%)";
                                sentLabel.setTextColor(Color.parseColor("#FF6B6B"));
                            }
                            sentLabel.setText(sentText);
                            sentLabel.setTextSize(10.0f);
                            sentLabel.setTypeface(Typeface.DEFAULT_BOLD);
                            sentLabel.setPadding(activity.dp(0), activity.dp(4), activity.dp(0), activity.dp(6));
                            card.addView(sentLabel);
                        }
                        try {
                            // Shows at most 8 transactions, in array order.
                            int limit = Math.min(txns.length(), 8);
                            for (int i = 0; i < limit; i++) {
                                // getJSONObject throws on a non-object entry. The catch then ends
                                // the loop, but rows already added stay and the card is still
                                // attached.
                                JSONObject txn = txns.getJSONObject(i);
                                String name = txn.optString("name", "");
                                double change = txn.optDouble("change", 0.0);
                                String date = txn.optString("transaction_date", "");
                                double price = txn.optDouble("transaction_price", 0.0);
                                // The sign of change decides BUY versus SELL, and zero counts as
                                // SELL.
                                boolean isBuy = change > 0.0;
                                TextView txnLabel = new TextView(activity);
                                StringBuilder line = new StringBuilder();
                                line.append(isBuy ? "BUY " : "SELL ");
                                // The share count is the absolute change truncated to int and
                                // grouped using the default locale. In an English locale, -1234.7
                                // gives "SELL 1,234 shares".
                                line.append(String.format("%,d", (int) Math.abs(change)));
                                line.append(" shares");
                                // The price part is left out when the price is missing or not
                                // positive.
                                if (price > 0.0) {
                                    line.append(" @ $").append(String.format("%.2f", price));
                                }
                                line.append("\n  ").append(name).append(" - ").append(date);
                                txnLabel.setText(line.toString());
                                txnLabel.setTextSize(10.0f);
                                txnLabel.setTextColor(isBuy ? Color.parseColor("#FF4444") : Color.parseColor("#FF6B6B"));
                                txnLabel.setPadding(activity.dp(0), activity.dp(4), activity.dp(0), activity.dp(2));
                                card.addView(txnLabel);
                                // Separators go only between rows: with limit 3, after rows 0 and
                                // 1.
                                if (i < limit - 1) {
                                    View sep = new View(activity);
                                    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(1));
                                    sp.topMargin = activity.dp(1);
                                    sp.bottomMargin = activity.dp(1);
                                    sep.setLayoutParams(sp);
                                    sep.setBackgroundColor(Color.parseColor("#33FFFFFF"));
                                    card.addView(sep);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        activity.contentContainer.addView(card);
                        // Requests a new layout pass from the root content view, so the newly
                        // added card is measured and drawn.
                        activity.findViewById(android.R.id.content).requestLayout();
                    }
                }
                return;
            default:
                JSONArray news = (JSONArray) result;
                if (news != null && news.length() != 0) {
                    int goldBgRes = activity.getResources().getIdentifier("card_bg_gold", "drawable", activity.getPackageName());
                    LinearLayout card = new LinearLayout(activity);
                    card.setOrientation(LinearLayout.VERTICAL);
                    card.setBackgroundResource(goldBgRes);
                    card.setPadding(activity.dp(18), activity.dp(16), activity.dp(18), activity.dp(16));
                    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    cp.bottomMargin = activity.dp(14);
                    cp.topMargin = activity.dp(4);
                    card.setLayoutParams(cp);
                    activity.addSectionTitle(card, "Latest News");
                    try {
                        // Shows at most 5 news items, in array order.
                        int limit = Math.min(news.length(), 5);
                        for (int i = 0; i < limit; i++) {
                            JSONObject item = news.getJSONObject(i);
                            String headline = item.optString("headline", "");
                            String source = item.optString("source", "");
                            // datetime is read as epoch seconds and scaled to milliseconds. A
                            // missing or zero value yields no date. The "MMM d" pattern in
                            // Locale.US prints English month abbreviations whatever the device
                            // language.
                            long ts = item.optLong("datetime", 0L) * 1000L;
                            String dateStr = ts > 0L ? new SimpleDateFormat("MMM d", Locale.US).format(new Date(ts)) : "";
                            TextView titleTv = new TextView(activity);
                            titleTv.setText(headline);
                            titleTv.setTextSize(11.0f);
                            titleTv.setTextColor(Color.parseColor("#E8E8E8"));
                            titleTv.setMaxLines(2);
                            titleTv.setEllipsize(TextUtils.TruncateAt.END);
                            titleTv.setPadding(activity.dp(0), activity.dp(6), activity.dp(0), activity.dp(1));
                            card.addView(titleTv);
                            TextView srcTv = new TextView(activity);
                            // The " - date" suffix is added only when a date exists. An empty
                            // source with a date therefore starts with " - ".
                            srcTv.setText(source + (dateStr.isEmpty() ? "" : " - " + dateStr));
                            srcTv.setTextSize(9.0f);
                            srcTv.setTextColor(Color.parseColor("#888888"));
                            srcTv.setPadding(activity.dp(0), activity.dp(0), activity.dp(0), activity.dp(4));
                            card.addView(srcTv);
                            if (i < limit - 1) {
                                View sep = new View(activity);
                                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(1));
                                sp.topMargin = activity.dp(2);
                                sp.bottomMargin = activity.dp(2);
                                sep.setLayoutParams(sp);
                                sep.setBackgroundColor(Color.parseColor("#33FFFFFF"));
                                card.addView(sep);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    activity.contentContainer.addView(card);
                    activity.findViewById(android.R.id.content).requestLayout();
                }
                return;
        }
    }
}
