/*
 * Runs one of several activity jobs chosen by an integer type code, with an owning activity and
 * two untyped arguments whose runtime types depend on that code. Codes 0, 1 and 3 do blocking
 * network work: a chart structure fetch, an update download and an account deletion request. Each
 * then hands its result to the UI thread by posting another runnable, sometimes a new ActivityTask
 * with code 2 or 4. Codes 2, 4 and 5, and any other code, act on views, dialogs and activity
 * state. Each branch casts owner, first and second to fixed types, so a wrong combination throws
 * ClassCastException.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.norteno.monitor.AuthActivity;
import com.norteno.monitor.ChartActivity;
import com.norteno.monitor.MainActivity;
import com.norteno.monitor.R;
import com.norteno.monitor.SettingsActivity;
import com.norteno.monitor.StockDetailActivity;
import com.norteno.monitor.SubscribeActivity;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class ActivityTask implements Runnable {
    /**
     * first and second carry different objects in each branch: strings, dialogs, contexts,
     * exceptions or responses, as cast at the top of each case.
     */
    public final int type; public final BaseActivity owner; public final Object first; public final Object second;

    /**
     * The type code is the last constructor argument even though it is the first field.
     */
    public ActivityTask(BaseActivity owner, Object first, Object second, int type) {
        this.type = type; this.owner = owner; this.first = first; this.second = second;
    }

    @Override
    public final void run() {
        switch (type) {
        // Fetches chart structure JSON for the symbol in first and passes the colour string in
        // second to a script call on the chart page.
        case 0: {
            String code = (String) first;
            String color = (String) second;
            ChartActivity chartActivity = (ChartActivity) owner;
            try {
                // Any exception from the fetch, the JSON check or the post is swallowed by the
                // empty catch, so a failure posts nothing at all.
                String json = AppUtils.fetchUrlOrThrow(8000,
                        chartActivity, "https://app.chartservice.example/chan/api/structure?symbol=".concat(code));
                // The parsed object is discarded; a malformed body throws here and the script is
                // never posted.
                new JSONObject(json); // checks that it is JSON
                // escaped, then embedded in a single-quoted JS string
                String escaped = json.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "");
                chartActivity.handler.post(new ScriptRunnable(chartActivity, "loadStructure('" + escaped + "','" + color + "')", 2));
            } catch (Exception ignored) { }
            break;
        }
        case 1: {
            String downloadUrl = (String) first;
            ProgressDialog dialogUpdate = (ProgressDialog) second;
            MainActivity activity = (MainActivity) owner;
            try {
                File apkFile = new File(activity.getExternalCacheDir(), "update.apk");
                // An old update.apk is removed before the new download is written.
                if (apkFile.exists()) apkFile.delete();
                HttpURLConnection c = (HttpURLConnection) new URL(downloadUrl).openConnection();
                c.setConnectTimeout(10000); c.setReadTimeout(30000);
                // getContentLength returns -1 when the length is unknown, and then no progress
                // updates are posted.
                int total = c.getContentLength();
                try (InputStream in = c.getInputStream(); java.io.FileOutputStream out = new java.io.FileOutputStream(apkFile)) {
                    byte[] buf = new byte[8192]; int len; long downloaded = 0;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len); downloaded += len;
                        // downloaded is a long, so downloaded * 100 cannot overflow; for example
                        // 5,000,000 of 20,000,000 bytes gives 25. Every chunk read posts one
                        // runnable to the UI thread.
                        if (total > 0) { int pct = (int)(downloaded * 100 / total); activity.runOnUiThread(new ProgressUpdateRunnable(dialogUpdate, pct)); }
                    }
                } finally { c.disconnect(); }
                // This is reached only after the whole stream has been copied and both streams are
                // closed.
                activity.runOnUiThread(new UiTaskRunnable(activity, dialogUpdate, apkFile));
            } catch (final Exception e) {
                // Any failure, including a failed connect, is reported on the UI thread through
                // code 2 with the same dialog.
                activity.runOnUiThread(new ActivityTask(activity, dialogUpdate, e, 2));
            }
            break;
        }
        // Runs on the UI thread; a null exception message is shown as the text "null" after the
        // prefix.
        case 2: {
            MainActivity activity = (MainActivity) owner;
            ProgressDialog errDialog = (ProgressDialog) first;
            Exception errE = (Exception) second;

            errDialog.dismiss();
            Toast.makeText(activity, "Download failed: " + errE.getMessage(), Toast.LENGTH_SHORT).show();
            break;
        }
        // Sends a deletion request whose body is {"confirm":"DELETE"}, then passes the response
        // and the dialog from second to code 4 on the UI thread.
        case 3: {
            SettingsActivity activity = (SettingsActivity) owner;
            Context appContext = (Context) first;
            JSONObject confirmRequest = new JSONObject();
            try { confirmRequest.put("confirm", "DELETE"); } catch (Exception ignored) {}
            ResponseHolder response = AppUtils.postApi(appContext, "/delete_account", confirmRequest);
            activity.runOnUiThread(new ActivityTask(activity, (ProgressDialog) second, response, 4));
            break;
        }
        case 4: {
            SettingsActivity activity = (SettingsActivity) owner;
            // Stops without touching the dialog or preferences if the activity is already closing.
            if(activity.isFinishing() || activity.isDestroyed()) break;
            ProgressDialog progressDialog = (ProgressDialog) first;
            ResponseHolder response = (ResponseHolder) second;
            progressDialog.dismiss();
            // Success needs HTTP 200 and a body code of 0; a missing code reads as -1 and counts
            // as failure. 401 expires the session, 429 asks to retry later, and any other failure
            // shows msg or, for example, http_500.
            if (response.status != 200 || response.data.optInt("code", -1) != 0) {
                if(response.status == 401) AppUtils.handleSessionExpired(activity, true);
                else if(response.status == 429) Toast.makeText(activity, R.string.delete_account_later, Toast.LENGTH_LONG).show();
                else Toast.makeText(activity, activity.getString(R.string.delete_account_failed, response.data.optString("msg", "http_" + response.status)), Toast.LENGTH_LONG).show();
                break;
            }
            JSONObject data = response.data.optJSONObject("data");
            // Without a data object the subscription warning is not shown and the plain success
            // message is used.
            boolean activeSubscription = data != null && data.optBoolean("active_subscription", false);
            Toast.makeText(activity, activeSubscription ? R.string.delete_account_subscription_warning : R.string.delete_account_success, Toast.LENGTH_LONG).show();
            // Both auth and entitlement preferences are cleared before the login screen opens with
            // NEW_TASK and CLEAR_TASK, which removes the old back stack.
            activity.getSharedPreferences("app_auth", Context.MODE_PRIVATE).edit().clear().apply();
            activity.getSharedPreferences("app_entitlement", Context.MODE_PRIVATE).edit().clear().apply();
            Intent intent = new Intent(activity, AuthActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
            break;
        }
        // Ignores the result unless the web view exists and the fetched symbol still matches the
        // shown symbol, ignoring case, so results for an earlier symbol are dropped.
        case 5: {
            StockDetailActivity stockDetailActivity = (StockDetailActivity) owner;
            String fetchedSymbol = (String) first;
            String jsCode = (String) second;
            if (stockDetailActivity.chartWebView != null && fetchedSymbol.equalsIgnoreCase(stockDetailActivity.chartSymbol)) {
                stockDetailActivity.chartBusy = true;
                stockDetailActivity.chartWebView.evaluateJavascript(jsCode, null);
            }
            break;
        }
        // Any code other than 0 to 5 is treated as a subscription response for a
        // SubscribeActivity.
        default: {
            SubscribeActivity activity = (SubscribeActivity) owner;
            // processing is reset before the finishing check, so it is cleared even when nothing
            // else runs.
            activity.processing = false;
            if(activity.isFinishing() || activity.isDestroyed()) return;
            ResponseHolder result = (ResponseHolder) second;
            ((ProgressDialog) first).dismiss();
            String error = result.data.optString("error", "");
            // Success needs HTTP 200 and ok true. Failures are checked in order: 401 first, then
            // the PayPal e-mail error, then 429, then status -1, then a generic message with the
            // error or http_<status>.
            if (result.status != 200 || !result.data.optBoolean("ok", false)) {
                if(result.status == 401) AppUtils.handleSessionExpired(activity, true);
                else if ("paypal_email_required".equals(error)) Toast.makeText(activity, R.string.paypal_email_required_for_subscription, Toast.LENGTH_LONG).show();
                else if(result.status == 429) Toast.makeText(activity, R.string.request_too_frequent_retry, Toast.LENGTH_LONG).show();
                else if(result.status == -1) Toast.makeText(activity, R.string.network_error_retry, Toast.LENGTH_LONG).show();
                else Toast.makeText(activity, activity.getString(R.string.subscribe_failed, error.isEmpty() ? "http_" + result.status : error), Toast.LENGTH_LONG).show();
                return;
            }
            // optString without a fallback saves an empty string when subscription_id is missing.
            activity.saveSubscriptionId(result.data.optString("subscription_id"));
            try {
                // The flag is set before the browser is launched and reset if startActivity
                // throws, for example when no app can open the approval URL.
                activity.awaitingPayment = true; // marks the payment as pending
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result.data.optString("approve_url"))));
            } catch (Exception e4) {
                activity.awaitingPayment = false;
                Toast.makeText(activity, R.string.open_payment_failed, Toast.LENGTH_LONG).show();
            }
            break;
        }
        }
    }
}
