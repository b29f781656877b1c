/*
 * Runs the action confirmed in the settings dialogs. Code 0 unregisters the account on a
 * background thread behind a non-cancelable progress dialog. Any other code logs out at once: it
 * wipes the app_auth and app_entitlement preferences and restarts at AuthActivity in a fresh task.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.norteno.monitor.R;
import com.norteno.monitor.SettingsActivity;

// "OK" listener of the logout / unregister confirmation dialog
public final class SettingsConfirmClickListener implements android.content.DialogInterface.OnClickListener {
    public final int action;
    public final SettingsActivity activity;

    public SettingsConfirmClickListener(SettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        SettingsActivity activity = this.activity;
        switch (action) {
            case 0: {
                ProgressDialog progress = new ProgressDialog(activity);
                progress.setMessage(activity.getString(R.string.settings_unregister_progress));
                // Made non-cancelable so the user can't dismiss it while the request runs; the
                // dialog is passed to ActivityTask mode 3 along with the activity and the
                // application context.
                progress.setCancelable(false);
                progress.show();
                Context appContext = activity.getApplicationContext();
                new Thread(new ActivityTask(
                        activity, appContext, progress,
                        3)).start();
                break;
            }
            default: {
                Toast.makeText(activity, R.string.logout_done, Toast.LENGTH_SHORT).show();
                // clears all sign-in data
                activity.getSharedPreferences("app_auth", Context.MODE_PRIVATE).edit().clear().apply();
                activity.getSharedPreferences("app_entitlement", Context.MODE_PRIVATE).edit().clear().apply();
                Intent loginIntent = new Intent(activity, com.norteno.monitor.AuthActivity.class);
                // CLEAR_TASK together with NEW_TASK removes every activity in the task, so Back
                // can't return to a logged-in screen; finish() also ends this one.
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(loginIntent);
                activity.finish();
                break;
            }
        }
    }
}
