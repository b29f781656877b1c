/*
 * Three unrelated jobs share this runnable, chosen by kind and fed through untyped arguments. Kind
 * 0 refilters the country-code list from a search field. Kind 1 reports a password-change result
 * on the settings screen. Any other kind posts a payment plan through AppUtils.postJson on the
 * calling thread, then hands the result to the UI thread as ActivityTask mode 6. Kinds 0 and 1
 * touch views directly, so they must run on the UI thread.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.model.AuthResult;

import com.norteno.monitor.R;
import com.norteno.monitor.SettingsActivity;
import com.norteno.monitor.SubscribeActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

// General background task, dispatched by kind
public final class BackgroundTaskRunnable implements Runnable {
    public final int kind;
    /**
     * The main object for each kind: the search EditText for kind 0 and the activity for the
     * others, both usable as a KeyEvent.Callback.
     */
    public final KeyEvent.Callback callback;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;

    public BackgroundTaskRunnable(KeyEvent.Callback callback, Object payload1, Object payload2, Object payload3, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.arg1 = payload1;
        this.arg2 = payload2;
        this.arg3 = payload3;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // The query is trimmed, lower-cased and stripped of "+", so " +44 " and "44" match
                // the same entries.
                String input = ((EditText) callback).getText().toString().trim()
                        .toLowerCase(Locale.ROOT).replace("+", "");
                ArrayList<String[]> results = (ArrayList<String[]>) arg1;
                // The result list and the adapter are emptied together and filled in the same
                // order, so each adapter row keeps the same index as its entry in results.
                results.clear();
                ArrayAdapter<String> countryAdapter = (ArrayAdapter<String>) arg2;
                countryAdapter.clear();
                // Exactly the first 21 entries of AppUtils.countryCodes are scanned; the bound is
                // fixed rather than taken from the array's length.
                for (int ci = 0; ci < 21; ci++) {
                    String[] country = AppUtils.countryCodes[ci];
                    // An empty query keeps every entry. Otherwise an entry stays if field 0 starts
                    // with the query or field 1, 2 or 3 contains it. For example, query "4" keeps
                    // a field 0 of "44", but keeps a field 0 of "34" only if another field
                    // matches.
                    if (!input.isEmpty()
                            && !country[0].startsWith(input)
                            && !country[2].toLowerCase(Locale.ROOT).contains(input)
                            && !country[3].contains(input)
                            && !country[1].toLowerCase(Locale.ROOT).contains(input)) {
                        continue;
                    }
                    results.add(country);
                    // With an empty query the first eight entries get a star prefix; all other
                    // rows, and every row while filtering, get blank padding instead.
                    StringBuilder pref = new StringBuilder(
                            input.isEmpty() && ci < 8 ? "★  " : "     ");
                    // Chinese UI languages show field 3 as the name and other languages field 2;
                    // the language is read from Configuration.locale for every entry that is kept.
                    boolean zh = "zh".equals(((Activity) arg3).getResources().getConfiguration().locale.getLanguage());
                    String name = zh ? country[3] : country[2];
                    countryAdapter.add(pref + (name + "   +" + country[0]));
                }
                countryAdapter.notifyDataSetChanged();
                break;
            }
            case 1: {
                SettingsActivity activity = (SettingsActivity) callback;
                // The result can arrive after the screen has closed; in that case nothing is
                // touched.
                if (activity.isFinishing() || activity.isDestroyed()) break;
                Button applyBtn = (Button) arg1;
                // The apply button is re-enabled on every outcome so the user can try again.
                applyBtn.setEnabled(true);
                AuthResult authResult = (AuthResult) arg2;
                AlertDialog dialog = (AlertDialog) arg3;
                if (authResult.success) {
                    dialog.dismiss();
                    Toast.makeText(activity, R.string.settings_pw_changed, Toast.LENGTH_LONG).show();
                } else if ("missing_token".equals(authResult.error)
                        || "invalid_token".equals(authResult.error)) {
                    // Both token errors close the dialog and end the session, passing true.
                    dialog.dismiss();
                    AppUtils.handleSessionExpired(activity, true);
                } else {
                    // Known error codes map to specific strings. A value of 0 means no match, and
                    // then the generic message is formatted with the raw code, which
                    // String.valueOf renders as "null" when absent.
                    int msgRes = 0;
                    if ("wrong_old_password".equals(authResult.error))
                        msgRes = R.string.settings_dlg_err_old_wrong;
                    else if ("weak_password".equals(authResult.error))
                        msgRes = R.string.settings_dlg_err_weak;
                    else if ("password_too_long".equals(authResult.error))
                        msgRes = R.string.settings_dlg_err_too_long;
                    else if ("rate_limited".equals(authResult.error))
                        msgRes = R.string.settings_dlg_err_rate_limit;
                    else if ("no_password_set".equals(authResult.error))
                        msgRes = R.string.settings_dlg_err_no_pw;
                    String reason = msgRes != 0 ? activity.getString(msgRes)
                            : activity.getString(R.string.settings_pw_change_fail,
                                    String.valueOf(authResult.error));
                    Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                Context appContext = (Context) arg1;
                String plan = (String) arg2;
                SubscribeActivity activity = (SubscribeActivity) callback;
                ResponseHolder result;
                try {
                    // Blocks the calling thread until the request ends; the UI is updated only
                    // afterwards through runOnUiThread.
                    result = AppUtils.postJson(appContext, "/paypal/create", new JSONObject().put("plan", plan));
                } catch (Exception e) {
                    // a failed request is marked with -1
                    result = new ResponseHolder();
                    result.status = -1;
                }
                final ProgressDialog pd = (ProgressDialog) arg3;
                // The progress dialog and the result go together to the UI-side task, which runs
                // after a failure too, with the -1 status.
                activity.runOnUiThread(
                        new ActivityTask(
                                activity, pd, result,
                                6));
            }
        }
    }
}
