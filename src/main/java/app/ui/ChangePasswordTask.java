/*
 * Sends a password change request off the UI thread and reports the outcome back to the settings
 * screen. It posts the old and new password with the stored auth token, records success or an
 * error code in an AuthResult, and always posts BackgroundTaskRunnable code 1 with the button and
 * dialog to the UI thread.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Button;

import app.model.AuthResult;

import com.norteno.monitor.SettingsActivity;

import org.json.JSONObject;

public final class ChangePasswordTask implements Runnable {
    public final Context context; public final SettingsActivity settings; public final String oldPassword; public final String newPassword; public final AlertDialog dialog; public final Button button;

    public ChangePasswordTask(SettingsActivity settings, Context context, String oldPassword, String newPassword, Button button, AlertDialog dialog) {
        this.settings = settings; this.context = context; this.oldPassword = oldPassword; this.newPassword = newPassword; this.button = button; this.dialog = dialog;
    }

    @Override
    public final void run() {
        AuthResult result = new AuthResult();
        try {
            // A one-element array lets postAppRequest return the HTTP status alongside the
            // response body.
            int[] status = new int[1];
            JSONObject body = new JSONObject().put("old_password", oldPassword).put("new_password", newPassword);
            org.json.JSONObject response = AppUtils.postAppRequest("/auth/change-password", body, status, AppUtils.getAuthToken(context));
            // Success needs HTTP 200 and ok true; otherwise error falls back to, for example,
            // http_403 when the body has no error field.
            result.success = status[0] == 200 && response.optBoolean("ok", false);
            if (!result.success) result.error = response.optString("error", "http_" + status[0]);
        } catch (Exception e) {
            Log.e("AppAuth", "changePassword", e);
            // The exception message may be null, so error can be null here.
            result.success = false; result.error = e.getMessage();
        }
        settings.runOnUiThread(new BackgroundTaskRunnable(settings, button, result, dialog, 1));
    }
}
