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
    public final int resultCode;

    public IndexDataLoader(IndexDetailActivity activity, int resultCode) {
        this.activity = activity;
        this.resultCode = resultCode;
    }

    @Override
    public void run() {
        switch (resultCode) {
            // Posted by the default loader when the constituents array is missing or empty.
            case 0: {
                IndexDetailActivity ia1 = activity;
                android.widget.TextView tvEmpty = new android.widget.TextView(ia1);
                tvEmpty.setText("This is a volatility index with no constituent stocks.");
                tvEmpty.setTextColor(Color.parseColor("#666666"));
                tvEmpty.setTextSize(13);
                tvEmpty.setPadding(0, ia1.dp(4), 0, ia1.dp(4));
                ia1.constituentsLayout.addView(tvEmpty);
                break;
            }
            case 1: {
                IndexDetailActivity ia2 = activity;
                android.widget.TextView tvErr = new android.widget.TextView(ia2);
                tvErr.setText("Failed to load constituents");
                tvErr.setTextColor(Color.parseColor("#666666"));
                tvErr.setTextSize(13);
                ia2.constituentsLayout.addView(tvErr);
                break;
            }
            case 3: {
                IndexDetailActivity ia3 = activity;
                android.widget.TextView tvEmpty = new android.widget.TextView(ia3);
                tvEmpty.setText("No news available");
                tvEmpty.setTextColor(Color.parseColor("#666666"));
                tvEmpty.setTextSize(13);
                ia3.newsLayout.addView(tvEmpty);
                break;
            }
            case 4: {
                IndexDetailActivity ia4 = activity;
                android.widget.TextView tvErr = new android.widget.TextView(ia4);
                tvErr.setText("Failed to load news");
                tvErr.setTextColor(Color.parseColor("#666666"));
                tvErr.setTextSize(13);
                ia4.newsLayout.addView(tvErr);
                break;
            }
            case 2: {
                IndexDetailActivity ia5 = activity;
                Handler h2 = ia5.mainHandler;
                try {
                    String label = ia5.displayName;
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
                    JSONObject newsData = new JSONObject(newsBody);
                    // If data is missing, nd is null and the next call throws, which lands in the
                    // catch and shows the failure line.
                    JSONObject nd = newsData.optJSONObject("data");
                    JSONArray fastNews = nd.optJSONArray("fastNewsList");
                    if (fastNews == null || fastNews.length() == 0) {
                        h2.post(new IndexDataLoader(ia5, 3));
                    } else {
                        // At most eight items are shown: a list of 20 gives maxNews 8 and a list
                        // of 3 gives 3.
                        int maxNews = Math.min(fastNews.length(), 8);
                        h2.post(new DeferredUiUpdate(ia5, maxNews, fastNews, 0));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    h2.post(new IndexDataLoader(ia5, 4));
                }
                break;
            }
            case 5: {
                IndexDetailActivity ia6 = activity;
                java.net.HttpURLConnection ruConn = null;
                java.io.BufferedReader ruReader = null;
                try {
                    // Fetches the whole index list and picks this index out of it.
                    URL ruUrl = new URL("https://app.example/api/app/indices");
                    ruConn = (java.net.HttpURLConnection) ruUrl.openConnection();
                    ruConn.setConnectTimeout(10000);
                    ruConn.setReadTimeout(10000);
                    ruConn.setRequestProperty("User-Agent", "Mozilla/5.0");
                    ruReader = new java.io.BufferedReader(new java.io.InputStreamReader(ruConn.getInputStream(), "UTF-8"));
                    StringBuilder ruBody = new StringBuilder();
                    String lineRu;
                    while ((lineRu = ruReader.readLine()) != null) ruBody.append(lineRu);
                    JSONObject ruJson = new JSONObject(ruBody.toString());
                    JSONObject ruData = ruJson.optJSONObject("data");
                    JSONArray ruIndices = ruData.optJSONArray("indices");
                    if (ruIndices != null) {
                        for (int i = 0; i < ruIndices.length(); i++) {
                            JSONObject idx = ruIndices.optJSONObject(i);
                            // code is used first, with symbol as the fallback.
                            String symbol = idx.optString("code", idx.optString("symbol", ""));
                            // Only the first matching entry updates the price, and a missing price
                            // or change defaults to 0.
                            if (symbol.equals(ia6.symbol)) {
                                double price = idx.optDouble("price", 0);
                                double changePct = idx.optDouble("change_pct", 0);
                                ia6.mainHandler.post(new PriceUpdater(ia6, price, changePct, 0));
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The reader and the connection are released on every path.
                    try { if (ruReader != null) ruReader.close(); } catch (Exception ignored) {}
                    if (ruConn != null) ruConn.disconnect();
                }
                break;
            }
            default: {
                IndexDetailActivity ia7 = activity;
                Handler h = ia7.mainHandler;
                try {
                    // encodedSymbol is appended with no more encoding, and this fetch passes 15000
                    // where the news fetch passes 10000.
                    String constituentsUrl = "https://app.example/api/app/index_constituents?symbol=" + ia7.encodedSymbol;
                    String body = AppUtils.fetchUrl(15000, constituentsUrl);
                    JSONObject json = new JSONObject(body);
                    JSONObject d = json.optJSONObject("data");
                    JSONArray constituents = d.optJSONArray("constituents");

                    if (constituents == null || constituents.length() == 0) {
                        h.post(new IndexDataLoader(ia7, 0));
                    } else {
                        // A non-empty list goes to ActionTask in mode 2 on the main thread.
                        h.post(new ActionTask((Object) ia7, (Object) constituents, 2));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any network, parse or null-data error shows the failure line instead.
                    h.post(new IndexDataLoader(ia7, 1));
                }
                break;
            }
        }
    }
}
