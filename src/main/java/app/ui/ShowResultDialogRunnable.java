/*
 * Runs on the UI thread after a settings request succeeds. It writes a success line containing
 * name into the status view, if there is one, then opens a dialog titled with the same name that
 * shows message. The enter button passes actionCode to SendRequestClickListener, which starts the
 * follow-up background job; the stay button only closes the dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.TextView;

import com.norteno.monitor.R;
import com.norteno.monitor.SettingsActivity;

/** 在 UI 线程更新状态文本并弹出确认对话框 */
public final class ShowResultDialogRunnable implements Runnable {
    public final SettingsActivity activity;
    public final TextView statusView;
    public final String name;
    public final String message;
    /**
     * Passed on unchanged as the message argument of SendRequestClickListener.
     */
    public final String actionCode;

    public ShowResultDialogRunnable(SettingsActivity activity,
                               TextView statusView, String name, String message, String action) {
        this.activity = activity;
        this.statusView = statusView;
        this.name = name;
        this.message = message;
        this.actionCode = action;
    }

    @Override
    public final void run() {
        SettingsActivity activity = this.activity;
        TextView statusView = this.statusView;
        String name = this.name;
        if (statusView != null) {
            statusView.setText(activity.getString(R.string.settings_request_success, name));
        }
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.settings_request_dialog_title, name))
                .setMessage(message)
                .setPositiveButton(R.string.settings_request_enter,
                        new SendRequestClickListener(activity, actionCode))
                .setNegativeButton(R.string.settings_request_stay, null)
                .show();
    }
}
