/*
 * Turns a positions JSON response into the position screen of a PositionActivity. The background
 * step parses cash, total assets, the update time and the positions array, then fetches one live
 * price per position in turn over HTTP and stores it in prices by the same index. The UI-thread
 * step reads those fields only when loaded is true, adds one detail block per position with an
 * optional stop-distance bar, then adds a portfolio summary. Any failure in parsing or setup shows
 * a parse-error line instead.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norteno.monitor.PositionActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PositionLoadTask extends AsyncTask {
    public double cash;
    public final PositionActivity activity;
    public double totalAssets;
    public boolean loaded = false;
    public JSONArray positions;
    public double[] prices;
    public final String responseJson;
    public String updatedTime;

    public PositionLoadTask(PositionActivity activity, String positionJson) {
        this.activity = activity;
        this.responseJson = positionJson;
    }

    /**
     * Queries the quote service for one upper-cased code and returns the first quote's price. A
     * network error, bad JSON, missing data or an empty quotes array all return 0.0, so callers
     * cannot tell a failure from a zero price.
     */
    public static double fetchPrice(String code) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection)(new URL("https://app.quotes.example/api/app/quotes?codes=" + code.toUpperCase())).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();

            String line;
            while((line = reader.readLine()) != null) {
                sb.append(line);
            }

            reader.close();
            org.json.JSONObject resp = new org.json.JSONObject(sb.toString());
            org.json.JSONObject data = resp.optJSONObject("data");
            JSONArray quotes = data != null ? data.optJSONArray("quotes") : null;
            if (quotes != null && quotes.length() > 0) {
                org.json.JSONObject q = quotes.getJSONObject(0);
                return q.optDouble("price", 0.0);
            } else {
                return 0.0;
            }
        } catch (Exception e) {
            return 0.0;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Runs off the UI thread. A non-zero "code" field in the response ends the step early with
     * loaded still false. Prices are fetched one position after another, so each slow quote adds
     * up to its timeouts to the total wait.
     */
    public final Object doInBackground(Object[] arguments) {
        String[] params = (String[]) arguments;
        try {
            JSONObject root = new JSONObject(this.responseJson);
            if (root.optInt("code") != 0) {
                return null;
            }

            JSONObject data = root.getJSONObject("data");
            cash = data.optDouble("cash", 0.0);
            totalAssets = data.optDouble("total_assets", 0.0);
            updatedTime = data.optString("updated", "");
            // A missing "data" object or "positions" array throws here, and the catch below leaves
            // loaded false.
            positions = data.getJSONArray("positions");

            // The prices array is sized to match positions, so prices[i] always belongs to
            // positions[i].
            prices = new double[positions.length()];
            for (int i = 0; i < positions.length(); i++) {
                JSONObject pos = positions.getJSONObject(i);
                prices[i] = fetchPrice(pos.getString("code"));
            }
            // This is set only after every price is fetched, and onPostExecute reads it to decide
            // between the parse error and the full display.
            loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on the UI thread after doInBackground and only appends views to the activity's summary
     * and detail containers. It never clears them first.
     */
    public final void onPostExecute(Object result) {
        Void mVoid = (Void) result;
        if (!this.loaded || this.positions == null) {
            this.activity.addInfoLine(this.activity.containerPosSummary, AppUtils.getLocalized(this.activity, "parse_error"));
            return;
        }

        this.activity.tvPosUpdated.setText(updatedTime);

        if (this.positions.length() == 0) {
            this.activity.addInfoLine(this.activity.containerPosSummary, AppUtils.getLocalized(this.activity, "label_no_position"));
            return;
        }

        double totalCost = 0.0;
        double totalMarketValue = 0.0;

        for (int i = 0; i < positions.length(); i++) {
            try {
                org.json.JSONObject pos = positions.getJSONObject(i);
                double currentPrice = this.prices[i];
                int shares = pos.optInt("shares", 0);
                double avgCost = pos.optDouble("avg_cost", 0.0);
                // A risk_reference value takes priority, and stop_loss is only the fallback when
                // it is missing.
                double stopLoss = pos.optDouble("risk_reference", pos.optDouble("stop_loss", 0.0));

                // Totals are added before the fields read further down, so a position that throws
                // later in this block still counts in the totals but gets no row. A current price
                // of 0 from a failed fetch is unknown: it adds to neither total.
                if (currentPrice > 0) {
                    totalCost += avgCost * shares;
                    totalMarketValue += currentPrice * shares;
                }

                // For example, avgCost 10, current 11 and 100 shares give a profit of 1 per share,
                // 10% and 100 in total. An unknown current price shows no profit or loss.
                double pnlPerShare = currentPrice > 0 ? currentPrice - avgCost : 0.0;
                double pnlPct = avgCost > 0 ? pnlPerShare / avgCost * 100.0 : 0.0;
                double pnlTotal = pnlPerShare * shares;
                // The stop distance is a percentage of the current price. With price 11 and stop
                // 10.5 it is about 4.55%, and it is 0 when either value is not positive.
                double stopDist = (currentPrice > 0 && stopLoss > 0) ? (currentPrice - stopLoss) / currentPrice * 100.0 : 0.0;

                String name = pos.optString("name", pos.getString("code"));
                String strategy = pos.optString("strategy", "");

                this.activity.addSectionTitle(this.activity.containerPosDetail, name + " (" + pos.getString("code") + ")");

                StringBuilder sb = new StringBuilder();
                sb.append(AppUtils.getLocalized(this.activity, "label_shares")).append(": ").append(shares).append("\n");
                sb.append(AppUtils.getLocalized(this.activity, "label_cost")).append(": ").append(PositionActivity.formatNumber(avgCost)).append("\n");
                sb.append(AppUtils.getLocalized(this.activity, "label_current")).append(": ").append(PositionActivity.formatNumber(currentPrice)).append("\n");
                sb.append(AppUtils.getLocalized(this.activity, "label_pnl")).append(": ").append(PositionActivity.formatNumber(pnlTotal)).append(" (").append(String.format("%.2f", pnlPct)).append("%)\n");
                sb.append(AppUtils.getLocalized(this.activity, "label_stop_loss")).append(": ").append(PositionActivity.formatNumber(stopLoss)).append("\n");
                sb.append(AppUtils.getLocalized(this.activity, "label_stop_distance")).append(": ").append(String.format("%.2f", stopDist)).append("%");
                if (strategy.length() > 0) {
                    sb.append("\n").append(AppUtils.getLocalized(this.activity, "label_strategy")).append(": ").append(strategy);
                }

                TextView tv = new TextView(this.activity);
                tv.setText(sb.toString());
                tv.setTextSize(13.0f);
                tv.setPadding(this.activity.dp(8), this.activity.dp(4), this.activity.dp(8), this.activity.dp(4));
                // A total of zero or more gets the gain colour, and a negative total gets the loss
                // colour.
                tv.setTextColor(pnlTotal >= 0 ? 0xFF00AA00 : 0xFFFF4444);
                this.activity.containerPosDetail.addView(tv);

                if (stopLoss > 0) {
                    // The bar shows distance to the stop, scaled so that 10% fills the whole
                    // width. For example, 4.55% fills about 45%. A price below the stop gives a
                    // negative distance and an empty bar.
                    int barWidth = this.activity.getResources().getDisplayMetrics().widthPixels - 80;
                    // fill is clamped to [0, 1] of the bar width
                    int barFill = (int) (barWidth * Math.max(0.0, Math.min(1.0, stopDist / 10.0)));
                    FrameLayout barFrame = new FrameLayout(this.activity);
                    // The -1 width is MATCH_PARENT, so the frame spans the container. The fill's
                    // width is the pixel count computed above.
                    ViewGroup.MarginLayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.activity.dp(8));
                    barParams.setMargins(this.activity.dp(8), this.activity.dp(2), this.activity.dp(8), this.activity.dp(4));
                    barFrame.setLayoutParams(barParams);
                    barFrame.setBackgroundColor(0xFF2A2A2A);

                    View fill = new View(this.activity);
                    FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(barFill, FrameLayout.LayoutParams.MATCH_PARENT);
                    fill.setLayoutParams(fillParams);
                    // The colour bands are 5% or more, 2% up to 5%, and below 2%. A warning line
                    // is also added only in the lowest band.
                    int barColor = stopDist >= 5.0 ? 0xFF2E7D32 : (stopDist >= 2.0 ? 0xFFE65100 : 0xFFC62828);
                    fill.setBackgroundColor(barColor);
                    barFrame.addView(fill);
                    this.activity.containerPosDetail.addView(barFrame);

                    if (stopDist < 2.0) {
                        TextView warn = new TextView(this.activity);
                        warn.setText("\u26a0 " + AppUtils.getLocalized(this.activity, "label_stop_distance") + " < 2%");
                        warn.setTextSize(11.0f);
                        warn.setTextColor(0xFFFF6600);
                        warn.setPadding(this.activity.dp(8), this.activity.dp(2), this.activity.dp(8), this.activity.dp(8));
                        this.activity.containerPosDetail.addView(warn);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The overall result is market value minus cost over all rows, as a percentage of cost (0
        // when there is no cost). The total-assets figure comes from the server unchanged.
        double totalPnl = totalMarketValue - totalCost;
        double totalPnlPct = totalCost > 0 ? totalPnl / totalCost * 100.0 : 0.0;

        this.activity.addSectionTitle(this.activity.containerPosSummary, AppUtils.getLocalized(this.activity, "label_total_assets"));
        TextView summaryTv = new TextView(this.activity);
        summaryTv.setText(
            PositionActivity.formatNumber(totalAssets) + "\n" +
            AppUtils.getLocalized(this.activity, "label_today_pnl") + ": " + PositionActivity.formatNumber(totalPnl) + " (" + String.format("%.2f", totalPnlPct) + "%)\n" +
            AppUtils.getLocalized(this.activity, "label_cash") + ": " + PositionActivity.formatNumber(cash)
        );
        summaryTv.setTextSize(14.0f);
        summaryTv.setPadding(this.activity.dp(8), this.activity.dp(4), this.activity.dp(8), this.activity.dp(4));
        summaryTv.setTextColor(totalPnl >= 0 ? 0xFF00AA00 : 0xFFFF4444);
        this.activity.containerPosSummary.addView(summaryTv);
    }
}
