/*
 * Runs one of three network jobs off the UI thread and shows the result in the calling activity;
 * the constructor used fixes both mode and the activity type. onPreExecute shows a loading state,
 * doInBackground makes the request and reduces the reply, and onPostExecute updates the views.
 * Results pass between the phases as a two-element String array for the assistant, raw response
 * text for search, and a JSONArray of points for the score chart.
 */
package app.ui;

import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.client.net.TaskRunnable;

import com.norteno.monitor.AIAssistantActivity;
import com.norteno.monitor.SearchActivity;
import com.norteno.monitor.StockDetailActivity;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

// mode 0: AI assistant question, 1: natural-language stock search, 2: score history chart
public final class BackgroundLoader extends AsyncTask {
  /**
   * Always the activity type that matches mode, because each constructor sets both together, so
   * the casts in every phase hold.
   */
  public final BaseActivity activity;
  public final int mode;
  /**
   * Mode 0 holds the question, mode 1 starts empty and is filled from the execute parameters, and
   * mode 2 holds the score card to fill.
   */
  public Object argument;

  public BackgroundLoader(AIAssistantActivity activity, String argument) {
    this.mode = 0;
    this.activity = activity;
    this.argument = argument;
  }

  public BackgroundLoader(SearchActivity activity) {
    this.mode = 1;
    this.activity = activity;
  }

  public BackgroundLoader(StockDetailActivity activity, LinearLayout scoreCard) {
    this.mode = 2;
    this.activity = activity;
    this.argument = scoreCard;
  }

  @Override
  public void onPreExecute() {
    switch (this.mode) {
      case 0:
        AIAssistantActivity aiaa = (AIAssistantActivity) this.activity;
        TextView loadingView = new TextView(aiaa);
        loadingView.setText("AI thinking...");
        loadingView.setTextSize(12);
        loadingView.setTextColor(Color.parseColor("#666666"));
        loadingView.setPadding(aiaa.dp(12), aiaa.dp(8), aiaa.dp(12), aiaa.dp(8));
        // onPostExecute finds and removes this placeholder by its tag when the answer arrives.
        loadingView.setTag("loading");
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.bottomMargin = aiaa.dp(6);
        loadingView.setLayoutParams(llp);
        aiaa.messageContainer.addView(loadingView);
        aiaa.scrollView.post(new TaskRunnable(3, aiaa));
        return;
      case 1:
        SearchActivity search = (SearchActivity) this.activity;
        // 0 is VISIBLE and 8 is GONE; clearing the list here means it later holds only this
        // query's results.
        search.progressBar.setVisibility(View.VISIBLE);
        search.emptyText.setVisibility(View.GONE);
        search.resultsHeader.setVisibility(View.GONE);
        search.results.clear();
        search.adapter.notifyDataSetChanged();
        return;
    }

    super.onPreExecute();
  }

  @Override
  public final Object doInBackground(Object[] object) {
    switch (this.mode) {
      case 0:
        AIAssistantActivity assistant = (AIAssistantActivity) this.activity;
        try {
          // quote escapes backslashes, quotes and control characters such as line breaks
          String body = "{\"message\":" + JSONObject.quote((String) this.argument) + "}";
          String response = AIAssistantActivity.requestChat(body);

          if (response != null) {
            JSONObject json = new JSONObject(response);
            // A missing code counts as success; any other code, or a missing data object, falls
            // through to the generic retry message.
            if (json.optInt("code", 0) == 0) {
              JSONObject data = json.optJSONObject("data");
              if (data != null) {
                String answer = data.optString("answer", "");
                JSONArray sugArray = data.optJSONArray("suggestions");
                // Starts from the current suggestions, so an empty or absent list in the reply
                // keeps what is already shown.
                String[] suggestions = assistant.suggestions;
                if (sugArray != null && sugArray.length() > 0) {
                  suggestions = new String[sugArray.length()];
                  for (int i = 0; i < sugArray.length(); i++) {
                    suggestions[i] = sugArray.getString(i);
                  }
                }
                // Suggestions travel as one comma-joined string and are split on commas in
                // onPostExecute. An absent answer gives an empty first element, which
                // onPostExecute shows as a failed query.
                return new String[]{answer, TextUtils.join(",", suggestions)};
              }
            }
          } else {
            return new String[]{"Network connection failed", ""};
          }
          return new String[]{"AI error, please retry", ""};
        } catch (Exception e) {
          return new String[]{"Query failed: " + e.getMessage(), ""};
        }
      case 1:
        // Kept in argument so onPostExecute can quote the query in the results header.
        this.argument = ((String[]) object)[0];
        try {
          String url = "https://app.stockwatch.example/api/app/screener?q=";
          String encodedQuery = URLEncoder.encode((String) this.argument, "UTF-8");
          return AppUtils.fetchUrl(20000, url + encodedQuery);
        } catch (Exception ex) {
          ex.printStackTrace();
          return null;
        }
      case 2:
        StockDetailActivity stockDetail = (StockDetailActivity) this.activity;
        try {
          String path = "/score-history";
          String url = "https://app.stockwatch.example/api/app/stocks/" + Uri.encode(stockDetail.stockCode) + path;
          JSONObject result = new JSONObject(AppUtils.fetchUrlOrThrow(8000, stockDetail, url));

          if (result.optInt("code", 0) == 0) {
            JSONObject data = result.optJSONObject("data");
            if (data != null) {
              // Any request or parse exception is swallowed, so every failure returns null and no
              // chart is drawn.
              return data.optJSONArray("points");
            }
          }
        } catch (Exception ignored) {
        }
    }
    return null;
  }

  @Override
  public final void onPostExecute(Object object) {
    switch (this.mode) {
      case 0:
        String[] payload = (String[]) object;
        AIAssistantActivity AIAAC = (AIAssistantActivity) this.activity;
        // Scans from the newest child backwards and removes only the first placeholder it finds.
        for (int i = AIAAC.messageContainer.getChildCount() - 1; i >= 0; --i) {
          View view = AIAAC.messageContainer.getChildAt(i);
          if ("loading".equals(view.getTag())) {
            AIAAC.messageContainer.removeViewAt(i);
            break;
          }
        }

        String[] suggestions = AIAAC.suggestions;
        // An empty or null answer shows the retry message. Suggestions are refreshed either way,
        // but are taken from the reply only when that part is non-empty. For example, {"Hi",
        // "A,B"} adds Hi and shows suggestions A and B.
        if (payload != null && payload[0] != null && !payload[0].isEmpty()) {
          AIAAC.addBotMessage(payload[0]);
          if (payload.length > 1 && !payload[1].isEmpty()) {
            suggestions = payload[1].split(",");
          }

          AIAAC.showSuggestions(suggestions);
        } else {
          AIAAC.addBotMessage("Query failed, please retry");
          AIAAC.showSuggestions(suggestions);
        }

        return;
      case 1:
        String result = (String) object;
        SearchActivity search = (SearchActivity) this.activity;
        search.progressBar.setVisibility(View.GONE);
        if (result == null) {
          search.emptyText.setText("Search failed, please retry");
          search.emptyText.setVisibility(View.VISIBLE);
        } else {
          try {
            JSONObject root = new JSONObject(result);
            if (root.optInt("code") != 0) {
              search.emptyText.setText("No results found");
              search.emptyText.setVisibility(View.VISIBLE);
              return;
            }

            // getJSONObject throws when data is missing, which lands in the Parse error branch; a
            // missing results array is treated as empty.
            JSONArray arr = root.getJSONObject("data").optJSONArray("results");
            if (arr == null) arr = new JSONArray();

            for (int i = 0; i < arr.length(); ++i) {
              JSONObject item = arr.getJSONObject(i);
              // Quote fields are reused for screener data: change_pct goes into price, price into
              // low and score into high.
              Quote q = new Quote();
              q.symbol = item.optString("code");
              q.name = item.optString("name", q.symbol);
              q.price = item.optDouble("change_pct", 0);
              q.low = item.optDouble("price", 0);
              q.high = item.optDouble("score", 0);
              q.currency = "NL Search";
              search.results.add(q);
            }

            if (search.results.isEmpty()) {
              search.emptyText.setText("No stocks matched your criteria");
              search.emptyText.setVisibility(View.VISIBLE);
            } else {
              // Three matches for the query low pe read: 3 stock(s) found for "low pe".
              search.resultsHeader.setText(search.results.size() + " stock(s) found for \"" + ((String) this.argument) + "\"");
              search.resultsHeader.setVisibility(View.VISIBLE);
            }

            search.adapter.notifyDataSetChanged();
          } catch (Exception ex) {
            ex.printStackTrace();
            search.emptyText.setText("Parse error");
            search.emptyText.setVisibility(View.VISIBLE);
          }
        }

        return;
      case 2:
        JSONArray pointsArray = (JSONArray) object;
        StockDetailActivity scoreDA = (StockDetailActivity) this.activity;
        // The task can finish after the user has left, so nothing is added to a finishing or
        // destroyed activity.
        if (!scoreDA.isFinishing() && !scoreDA.isDestroyed()) {
          LinearLayout sc = (LinearLayout) this.argument;
          // The card must still be a direct child of contentContainer; if it was removed in the
          // meantime, the result is dropped.
          if (sc.getParent() == scoreDA.contentContainer && pointsArray != null) {
            ScoreHistoryView view = new ScoreHistoryView(scoreDA, pointsArray);
            // The chart is added full width and 180dp tall, and the card is shown only when there
            // are scores to draw.
            if (!view.scores.isEmpty()) {
              sc.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scoreDA.dp(180)));
              sc.setVisibility(View.VISIBLE);
            }
          }
        }
    }
  }
}
