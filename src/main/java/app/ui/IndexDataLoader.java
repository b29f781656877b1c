/*
 * Loads and shows parts of an index detail screen, with the job chosen by the mode given at
 * construction. Modes 2 and 5 and the default fetch over the network and must run off the main
 * thread. They post results back through the activity's mainHandler as new IndexDataLoader,
 * DeferredUiUpdate, ActionTask or PriceUpdater runnables. Modes 0, 1, 3 and 4 only add a grey text
 * line to the constituents or news layout, so they must run on the main thread.
 */
package app.ui;

import android.graphics.Color;
import android.os.Handler;

import app.client.net.ActionTask;

import com.norteno.monitor.IndexDetailActivity;

import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

// Index detail loaders: constituents (default, 0, 1), news (2, 3, 4) and live price (5).
public final class IndexDataLoader implements Runnable {
    public final IndexDetailActivity activity;
    /**
     * The network modes post new instances of this class with modes 0, 1, 3 or 4 to show empty or
     * failed results.
     */
    public final int mode;

    public IndexDataLoader(IndexDetailActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            // Posted by the default loader when the constituents array is missing or empty.
            case 0: {
                android.widget.TextView tvEmpty = new android.widget.TextView(activity);
                tvEmpty.setText("This is a volatility index with no constituent stocks.");
                tvEmpty.setTextColor(Color.parseColor("#666666"));
                tvEmpty.setTextSize(13);
                tvEmpty.setPadding(0, activity.dp(4), 0, activity.dp(4));
                activity.constituentsLayout.addView(tvEmpty);
                break;
            }
            case 1: {
                android.widget.TextView tvErr = new android.widget.TextView(activity);
                tvErr.setText("Failed to load constituents");
                tvErr.setTextColor(Color.parseColor("#666666"));
                tvErr.setTextSize(13);
                activity.constituentsLayout.addView(tvErr);
                break;
            }
            case 3: {
                android.widget.TextView tvEmpty = new android.widget.TextView(activity);
                tvEmpty.setText("No news available");
                tvEmpty.setTextColor(Color.parseColor("#666666"));
                tvEmpty.setTextSize(13);
                activity.newsLayout.addView(tvEmpty);
                break;
            }
            case 4: {
                android.widget.TextView tvErr = new android.widget.TextView(activity);
                tvErr.setText("Failed to load news");
                tvErr.setTextColor(Color.parseColor("#666666"));
                tvErr.setTextSize(13);
                activity.newsLayout.addView(tvErr);
                break;
            }
            case 2: {
                Handler handler = activity.mainHandler;
                try {
                    String label = activity.displayName;
                    String mappedSector = label;
                    // Only these labels are rewritten before the search; any other label is sent
                    // unchanged, and S&P 500 maps to itself. For example DOW becomes Dow Jones,
                    // which URLEncoder sends as Dow+Jones.
                    if ("S&P 500".equals(label)) mappedSector = "S&P 500";
                    else if ("NASDAQ".equals(label)) mappedSector = "NASDAQ";
                    else if ("DOW".equals(label)) mappedSector = "Dow Jones";
                    else if ("VIX".equals(label)) mappedSector = "VIX volatility";
                    String newsUrl = "https://app.example/api/app/news?q=" + URLEncoder.encode(mappedSector, "UTF-8");
                    String newsBody = AppUtils.fetchUrl(10000, newsUrl);
                    JSONObject newsResponse = new JSONObject(newsBody);
                    // If data is missing, newsData is null and the next call throws, which lands in
                    // the catch and shows the failure line.
                    JSONObject newsData = newsResponse.optJSONObject("data");
                    JSONArray fastNews = newsData.optJSONArray("fastNewsList");
                    if (fastNews == null || fastNews.length() == 0) {
                        handler.post(new IndexDataLoader(activity, 3));
                    } else {
                        // At most eight items are shown: a list of 20 gives maxNews 8 and a list
                        // of 3 gives 3.
                        int maxNews = Math.min(fastNews.length(), 8);
                        handler.post(new DeferredUiUpdate(activity, maxNews, fastNews, 0));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.post(new IndexDataLoader(activity, 4));
                }
                break;
            }
            case 5: {
                java.net.HttpURLConnection connection = null;
                java.io.BufferedReader reader = null;
                try {
                    // Fetches the whole index list and picks this index out of it.
                    URL url = new URL("https://app.example/api/app/indices");
                    connection = (java.net.HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                    reader = new java.io.BufferedReader(new java.io.InputStreamReader(connection.getInputStream(), "UTF-8"));
                    StringBuilder body = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) body.append(line);
                    JSONObject json = new JSONObject(body.toString());
                    JSONObject data = json.optJSONObject("data");
                    JSONArray indices = data.optJSONArray("indices");
                    if (indices != null) {
                        for (int i = 0; i < indices.length(); i++) {
                            JSONObject idx = indices.optJSONObject(i);
                            // code is used first, with symbol as the fallback.
                            String symbol = idx.optString("code", idx.optString("symbol", ""));
                            // Only the first matching entry updates the price, and a missing price
                            // or change defaults to 0.
                            if (symbol.equals(activity.symbol)) {
                                double price = idx.optDouble("price", 0);
                                double changePct = idx.optDouble("change_pct", 0);
                                activity.mainHandler.post(new PriceUpdater(activity, price, changePct, 0));
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The reader and the connection are released on every path.
                    try { if (reader != null) reader.close(); } catch (Exception ignored) {}
                    if (connection != null) connection.disconnect();
                }
                break;
            }
            default: {
                Handler handler = activity.mainHandler;
                try {
                    // encodedSymbol is appended with no more encoding, and this fetch passes 15000
                    // where the news fetch passes 10000.
                    String constituentsUrl = "https://app.example/api/app/index_constituents?symbol=" + activity.encodedSymbol;
                    String body = AppUtils.fetchUrl(15000, constituentsUrl);
                    JSONObject json = new JSONObject(body);
                    JSONObject data = json.optJSONObject("data");
                    JSONArray constituents = data.optJSONArray("constituents");

                    if (constituents == null || constituents.length() == 0) {
                        handler.post(new IndexDataLoader(activity, 0));
                    } else {
                        // A non-empty list goes to ActionTask in mode 2 on the main thread.
                        handler.post(new ActionTask((Object) activity, constituents, 2));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any network, parse or null-data error shows the failure line instead.
                    handler.post(new IndexDataLoader(activity, 1));
                }
                break;
            }
        }
    }
}
