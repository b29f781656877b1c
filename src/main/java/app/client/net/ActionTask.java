/*
 * Multiplexes unrelated jobs behind one Runnable: the kind field picks a branch of run(), and the
 * two object fields carry that branch's inputs, cast to the types the branch expects. Some
 * branches serve the connection layer, such as delivering a sign-in result or removing a listener
 * registration once a queued call has finished. Others serve screens: building an index
 * constituent list, downloading chart data and posting it to a page, rendering a ranking panel,
 * and checking for and installing an update. Network branches do their I/O on whatever thread runs
 * the task and hand UI work to a main-thread handler or runOnUiThread, while view-building
 * branches touch views directly.
 */
package app.client.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norteno.monitor.IndexDetailActivity;
import com.norteno.monitor.SettingsActivity;
import com.norteno.monitor.StockDetailActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import api.ListenerHolder;
import api.ApiClient;
import common.ConnectionResult;
import tasks.TaskCompletionSource;
import tasks.QueuedTask;

import app.ui.AppUtils;
import app.ui.BaseActivity;
import app.ui.DataLoaderTask;
import app.ui.PriceUpdater;
import app.ui.ShowResultDialogRunnable;
import app.ui.SkillsButtonClickListener;
import app.ui.StockClickListener;
import app.ui.StockLongClickListener;
import app.ui.TextSetterRunnable;
import app.ui.ViewFactory;
import app.ui.WebTask;

// kind selects the job that run() performs; primary and secondary are its inputs.
public final class ActionTask implements Runnable {
   /**
    * Values 0 to 8 have their own cases; every other value falls to the default stock chart
    * loader.
    */
   public final int kind;
   public final Object primary;
   public final Object secondary;

   /**
    * Java picks this overload whenever the first argument is statically a KeyEvent.Callback, which
    * every View and Activity is, so case 5 (activity, runnable) and case 6 (TextView, exception)
    * are built here with the callback in primary.
    */
   public ActionTask(KeyEvent.Callback callback, Object argument, int kind) {
      this.kind = kind;
      this.primary = callback;
      this.secondary = argument;
   }

   /**
    * Roles are swapped here: target goes to secondary and argument to primary. Case 0 (session,
    * result) and case 1 (queued task, completed task) come through this overload, so each case reads its
    * fields according to the constructor its caller's static types select.
    */
   public ActionTask(Object target, Object argument, int kind) {
      this.kind = kind;
      this.secondary = target;
      this.primary = argument;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      // Handles a sign-in result posted by SignInSession.queueResult on the manager's handler; if
      // the session's connection is no longer in the manager's client map, the result is dropped.
      case 0: {
         SignInSession session = (SignInSession)this.secondary;
         ClientConnection connection = (ClientConnection)session.clientManager.clients.get(session.clientKey);
         if (connection != null) {
            ConnectionResult result = (ConnectionResult)this.primary;
            // Code 0 is treated as success; any other code is forwarded unchanged to the
            // connection.
            if (result.code == 0) {
               session.signInInProgress = true;
               ApiClient client = session.client;
               // A client that requires sign-in returns here; it connects with the service
               // connection and the pending keys only when a service connection is present.
               if (client.requiresSignIn()) {
                  if (session.signInInProgress && session.accountAccessor != null) {
                     client.connect(session.accountAccessor, session.pendingKeys);
                  }

                  return;
               }

               // A client without sign-in connects with its own connect options and no service
               // connection; a SecurityException is logged and turned into a ConnectionResult with
               // code 10 for the connection instead of propagating.
               try {
                  client.connect(null, client.getConnectOptions());
               } catch (SecurityException e) {
                  Log.e("GoogleApiManager", "Failed to get service from broker. ", e);
                  client.disconnect("Failed to get service from broker.");
                  connection.notifyResult(new ConnectionResult(10, null, null), null);
                  return;
               }
            } else {
               connection.notifyResult(result, null);
            }
         }

         return;
      }
      case 1: {
         // Runs on the task's executor after CallDispatcher.drainQueue and undoes
         // WriteCall.registerListener: the task's holder wraps the original holder and the
         // registration, so the registration key is removed from the original registry map while
         // the task lock is held.
         QueuedTask task = (QueuedTask)this.secondary;
         synchronized(task.lock) {
            ListenerHolder holder = task.holder;
            ((Map)((ListenerHolder)holder.registry).registry).remove((TaskCompletionSource)holder.key);
         }

         return;
      }
      case 2: {
         // Builds one clickable row per constituent in the activity's list; entries that are not
         // JSON objects are skipped, and missing fields default to empty text or zero.
         JSONArray items = (JSONArray)this.primary;
         IndexDetailActivity activity = (IndexDetailActivity)this.secondary;
         int index = 0;

         while(true) {
            if (index >= items.length()) {
               return;
            }

            JSONObject item = items.optJSONObject(index);
            if (item != null) {
               String code = item.optString("code", "");
               String name = item.optString("name", "");
               double price = item.optDouble("price", 0.0D);
               double changePct = item.optDouble("change_pct", 0.0D);
               // A divider follows every item but the last: with 3 items, dividers go after
               // indexes 0 and 1 only. A skipped non-object entry still counts, so a null last
               // entry leaves a trailing divider after the item before it.
               boolean hasDivider = index < items.length() - 1;

               LinearLayout row = new LinearLayout(activity);
               row.setOrientation(LinearLayout.HORIZONTAL);
               row.setGravity(Gravity.CENTER_VERTICAL);
               row.setPadding(0, activity.dp(8), 0, activity.dp(8));
               row.setClickable(true);
               // Tap and long press both receive this row's code and name.
               row.setOnClickListener(new StockClickListener(activity, code, name));
               row.setOnLongClickListener(new StockLongClickListener(activity, code, name));
               LinearLayout left = new LinearLayout(activity);
               left.setOrientation(LinearLayout.VERTICAL);
               // Width 0 with weight 1 gives the code and name column all leftover width, which
               // pushes the price column to the right edge.
               LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
               left.setLayoutParams(leftParams);
               TextView label = new TextView(activity);
               label.setText(code);
               label.setTextColor(Color.parseColor("#FFFFFF"));
               label.setTextSize(14.0F);
               left.addView(label);
               label = new TextView(activity);
               label.setText(name);
               label.setTextColor(Color.parseColor("#888888"));
               label.setTextSize(12.0F);
               left.addView(label);
               row.addView(left);
               LinearLayout right = new LinearLayout(activity);
               right.setOrientation(LinearLayout.VERTICAL);
               right.setGravity(Gravity.END);
               label = new TextView(activity);
               String priceText;
               // A price of zero or below, including a missing price, shows as two dashes instead
               // of 0.00.
               if (price > 0.0D) {
                  priceText = String.format("%.2f", price);
               } else {
                  priceText = "--";
               }

               label.setText(priceText);
               label.setTextColor(Color.parseColor("#FFFFFF"));
               label.setTextSize(14.0F);
               right.addView(label);
               TextView changeView = new TextView(activity);
               // Only non-negative changes get an explicit plus sign, since the format already
               // prints a minus: 0.5 becomes +0.50% and -1.234 becomes -1.23%. Zero counts as
               // non-negative and gets the rising color.
               String sign = changePct >= 0.0D ? "+" : "";
               changeView.setText(sign + String.format("%.2f", changePct) + "%");
               changeView.setTextColor(Color.parseColor(changePct >= 0.0D ? "#00CC66" : "#FF4444"));
               changeView.setTextSize(12.0F);
               right.addView(changeView);
               row.addView(right);
               activity.constituentsLayout.addView(row);
               if (hasDivider) {
                  View divider = new View(activity);
                  divider.setBackgroundColor(Color.parseColor("#1A1A1A"));
                  LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(1));
                  divider.setLayoutParams(dividerParams);
                  activity.constituentsLayout.addView(divider);
               }
            }

            ++index;
         }
      }
      case 3: {
         // Downloads chart data for the index on the calling thread and hands it to the page
         // through the activity's main handler; nothing here touches views directly.
         String period = (String)this.primary;
         IndexDetailActivity activity = (IndexDetailActivity)this.secondary;
         BufferedReader reader = null;
         HttpURLConnection connection = null;

         try {
            String url;
            // Period "5" selects the intraday endpoint. Every other period requests daily bars: 52
            // days for "1200" and 180 days otherwise, so "240" gets days=180.
            if ("5".equals(period)) {
               url = "https://service.example/api/app/intraday/" + activity.encodedSymbol;
            } else {
               int days = "1200".equals(period) ? 52 : 180;
               url = "https://service.example/api/app/kline/" + activity.encodedSymbol + "?days=" + days;
            }

            connection = (HttpURLConnection)(new URL(url)).openConnection();
            // Connect and read each time out after 15 seconds; a timeout lands in the catch below
            // like any other failure.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();

            while(true) {
               String line = reader.readLine();
               // readLine drops line breaks, so the body is the lines concatenated; parsing
               // happens only once the stream ends.
               if (line == null) {
                  JSONObject response = new JSONObject(body.toString());
                  JSONArray data = response.optJSONArray("data");
                  // Only the data array is kept and rewrapped as an object with a single data key;
                  // without it nothing is posted and the chart stays as it was.
                  if (data != null) {
                     JSONObject wrapper = new JSONObject();
                     wrapper.put("data", data);
                     // Backslashes are doubled before quotes are escaped, so the backslash added
                     // for a quote is not doubled again: a'b becomes a\'b and a\b becomes a\\b,
                     // letting the text be embedded in a single-quoted string literal.
                     String escaped = wrapper.toString().replace("\\", "\\\\").replace("'", "\\'");
                     activity.mainHandler.post(new WebTask(activity, escaped, period, 1));
                  }
                  break;
               }

               body.append(line);
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            // Cleanup runs on every path, and a failed close is ignored so that disconnect still
            // runs.
            if (reader != null) {
               try {
                  reader.close();
               } catch (Exception ignored) {
                  ;
               }
            }

            if (connection != null) {
               connection.disconnect();
            }

         }

         return;
      }
      case 4: {
         // Rebuilds the composite ranking panel from a response the loader already fetched. Views
         // are cleared first so that repeated loads or retries replace the panel instead of
         // appending to it.
         DataLoaderTask loader = (DataLoaderTask)this.secondary;
         LinearLayout container = loader.layout;
         container.removeAllViews();
         BaseActivity context = loader.context;
         String symbol = loader.symbol;
         int mutedColor = ViewFactory.mutedText;
         JSONObject response = (JSONObject)this.primary;
         // A null response means the load failed, so a message and a Retry button wired to the
         // same symbol and container are shown.
         if (response == null) {
            container.addView(ViewFactory.createTextView(context, "The composite ranking could not be loaded.", 12.0F, mutedColor));
            View retryButton = ViewFactory.createButton(context, "Retry", false);
            retryButton.setOnClickListener(new SkillsButtonClickListener(context, symbol, container));
            container.addView(retryButton);
         } else {
            JSONObject composite = response.optJSONObject("composite");
            JSONObject meta = response.optJSONObject("meta");
            // A missing meta object becomes an empty one, so the lookups below yield 0, empty text
            // or their given defaults rather than failing.
            if (meta == null) {
               meta = new JSONObject();
            }

            if (composite == null) {
               String message;
               // Without a composite object, the reason field picks the message: only
               // "outside_f9_universe" gets the explanation, and any other or missing reason shows
               // the refresh notice.
               if ("outside_f9_universe".equals(response.optString("reason"))) {
                  message = "This stock is outside today's F9 ranking universe (liquidity or data gate), so it has no composite rank.";
               } else {
                  message = "The composite ranking is being refreshed.";
               }

               container.addView(ViewFactory.createTextView(context, message, 12.0F, mutedColor));
            } else {
               // A missing rank or a rank of 0 counts as unranked, which shows a dash and a
               // no-data note. Example: rank 12 with meta ranked 480 and score 73.24 gives "#12 /
               // 480" and "score 73.2".
               boolean hasRank = composite.optInt("rank", 0) > 0;

               String rankText;
               if (hasRank) {
                  rankText = "#" + composite.optInt("rank") + " / " + meta.optInt("ranked");
               } else {
                  rankText = "—";
               }

               String scoreText;
               if (hasRank) {
                  // Locale.US keeps a dot as the decimal separator whatever the device locale.
                  scoreText = String.format(Locale.US, "score %.1f", composite.optDouble("score", 0.0D));
               } else {
                  scoreText = "no current structure data";
               }

               ViewFactory.addRow(context, container, "Composite rank", rankText, scoreText);
               // The F9 row is always shown, even for an unranked stock; a missing f9_rank or
               // total prints as 0, e.g. "#0 / 0".
               String f9Text = "#" + composite.optInt("f9_rank") + " / " + meta.optInt("total");
               String positionText = String.format(Locale.US, "position %.1f%%", composite.optDouble("f9_pct", 0.0D));
               ViewFactory.addRow(context, container, "F9 rank", f9Text, positionText);
               String countText;
               // isNull is true for a missing or null k, which shows a dash. Otherwise the count
               // is k over k_of, which defaults to 6, so k 4 without k_of reads "4 / 6".
               if (composite.isNull("k")) {
                  countText = "—";
               } else {
                  countText = composite.optInt("k") + " / " + composite.optInt("k_of", 6);
               }

               ViewFactory.addRow(context, container, "Structure-state count", countText, "conditions that hold");
               // The composite's own bar date wins, then the meta bar date, then a dash.
               String barDate = composite.optString("bar_date", meta.optString("bar_date", "—"));
               ViewFactory.addRow(context, container, "Bars as of", barDate, "daily close");
               // A note supplied in meta replaces the built-in disclaimer text.
               TextView note = ViewFactory.createTextView(context, meta.optString("note", "Research ranking: F9 rank position (60%) and count of objective structure conditions (40%). Weights are a design choice, not fitted to returns. Not a forecast, not investment advice."), 10.0F, ViewFactory.dimText);
               note.setPadding(0, ViewFactory.dp(context, 6), 0, ViewFactory.dp(context, 6));
               container.addView(note);
            }
         }

         return;
      }
      case 5: {
         // Runs the wrapped runnable only while the activity is neither finishing nor destroyed,
         // so delayed work does not touch a torn-down screen.
         BaseActivity activity = (BaseActivity)this.primary;
         if (!activity.isFinishing() && !activity.isDestroyed()) {
            ((Runnable)this.secondary).run();
         }

         return;
      }
      case 6: {
         // Shows a failed update check in the status text; case 8 posts this to the UI thread.
         // String.valueOf turns a null exception message into the text "null", and a null status
         // view skips the update.
         TextView statusText = (TextView)this.primary;
         Exception error = (Exception)this.secondary;
         if (statusText != null) {
            Context context = statusText.getContext();
            statusText.setText(context.getString(2131361950, String.valueOf(error.getMessage())));
         }

         return;
      }
      case 7: {
         // Dismisses the progress dialog, then asks the system to view the downloaded file with
         // the package-archive MIME type, which hands it to the package installer.
         SettingsActivity settings = (SettingsActivity)this.secondary;
         ((ProgressDialog)this.primary).dismiss();
         Intent intent = new Intent(Intent.ACTION_VIEW);
         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
         Uri apkUri = Uri.parse("content://files.example/update.apk");
         intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
         settings.startActivity(intent);
         return;
      }
      case 8: {
         // Checks the server for a newer build. This case performs a blocking network fetch, so
         // every view change goes through runOnUiThread.
         TextView statusText = (TextView)this.primary;
         SettingsActivity settings = (SettingsActivity)this.secondary;

         try {
            String body = AppUtils.fetchUrl(5000, "https://service.example/api/app/version");
            JSONObject response = new JSONObject(body);
            // A non-zero code in the response sets status 0 and stops.
            if (response.optInt("code") != 0) {
               settings.runOnUiThread(new TextSetterRunnable(statusText, 0));
               return;
            }

            JSONObject data = response.getJSONObject("data");
            int latestCode = data.optInt("versionCode", 0);
            int currentCode = settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionCode;
            String url = data.optString("url", "");
            String version = data.optString("version", "");
            String note = data.optString("note", "");
            // Builds are compared by versionCode: server 15 against installed 14 opens the update
            // dialog with version, note and url. An equal or lower code shows status 1, and so
            // does a missing versionCode, which reads as 0.
            if (latestCode > currentCode) {
               settings.runOnUiThread(new ShowResultDialogRunnable(settings, statusText, version, note, url));
            } else {
               settings.runOnUiThread(new TextSetterRunnable(statusText, 1));
            }
         } catch (Exception e) {
            settings.runOnUiThread(new ActionTask(statusText, e, 6));
         }

         return;
      }
      default: {
         // Loads stock chart data for any kind outside 0 to 8. Only US-market stocks are fetched
         // here; for others nothing is loaded, but chartRequested is still cleared.
         String period = (String)this.primary;
         StockDetailActivity activity = (StockDetailActivity)this.secondary;
         Handler handler = activity.mainHandler;

         try {
            if (activity.isUsMarket()) {
               // Uses the same endpoint choice as case 3: period "5" is intraday, "1200" asks for
               // 52 days, and any other period asks for 180.
               String body = AppUtils.fetchUrl(30000, period.equals("5") ? "https://service.example/api/app/intraday/" + activity.chartSymbol : "https://service.example/api/app/kline/" + activity.chartSymbol + "?days=" + (period.equals("1200") ? 52 : 180));
               String json = StockDetailActivity.normalizeKlineJson(body);
               // The price header is refreshed only when the activity has a subtitle view and the
               // period is "240".
               if (activity.subtitleText != null) {
                  if ("240".equals(period)) {
                     try {
                        JSONObject response = new JSONObject(json);
                        JSONArray data = response.optJSONArray("data");
                        if (data != null && data.length() > 0) {
                           // The last bar's close is the fallback price and the bar before it is
                           // the base for the change; with a single bar both are the same close,
                           // which gives 0%.
                           double lastClose = data.getJSONObject(data.length() - 1).optDouble("close", 0.0D);
                           double previousClose;
                           if (data.length() > 1) {
                              previousClose = data.getJSONObject(data.length() - 2).optDouble("close", 0.0D);
                           } else {
                              previousClose = lastClose;
                           }
                           double price = response.optDouble("rt_price", 0.0D);
                           // NaN marks a missing realtime change, so only an absent field falls
                           // back to computing it; a realtime price of 0 or less falls back to the
                           // last close.
                           double realtimeChange = response.optDouble("rt_change_pct", Double.NaN);
                           if (price <= 0.0D) {
                              price = lastClose;
                           }

                           double changePct;
                           if (!Double.isNaN(realtimeChange)) {
                              changePct = realtimeChange;
                           } else if (previousClose > 0.0D) {
                              // Example: a previous close of 100 and a last close of 103 give (103
                              // - 100) / 100 * 100 = 3.0. A previous close of 0 or less yields 0
                              // instead of dividing by it.
                              changePct = (lastClose - previousClose) / previousClose * 100.0D;
                           } else {
                              changePct = 0.0D;
                           }

                           handler.post(new PriceUpdater(activity, price, changePct, 1));
                        }
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }
               }

               // The chart data reaches the page after the price update, in posting order on the
               // same handler.
               handler.post(new WebTask(activity, json, period, 4));
            }
         } catch (Exception e) {
            e.printStackTrace();
            String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();

            handler.post(new TaskRunnable(activity, message));
         } finally {
            // Cleared on every path, including non-US stocks and failures.
            activity.chartRequested = false;
         }

         return;
      }
      }
   }
}
