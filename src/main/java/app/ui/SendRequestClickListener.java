/*
 * Confirms a settings request by showing a non-cancelable horizontal progress dialog. It then
 * starts WebTask mode 2 on a new thread with the activity, the message and that dialog. The user
 * can't dismiss the dialog, so closing it is left to the code it is handed to.
 */
package app.ui;

import android.app.ProgressDialog;

import com.norteno.monitor.R;
import com.norteno.monitor.SettingsActivity;

// On confirm, shows a progress dialog and runs the task on a background thread
public final class SendRequestClickListener implements android.content.DialogInterface.OnClickListener {
    public final SettingsActivity activity;
    public final String message;

    public SendRequestClickListener(SettingsActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        SettingsActivity activity = this.activity;
        ProgressDialog loading = new ProgressDialog(activity);
        loading.setMessage(activity.getString(R.string.settings_request_loading));
        loading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        loading.setCancelable(false);
        loading.show();
        new Thread(new WebTask(activity, message, loading, 2)).start();
    }
}
