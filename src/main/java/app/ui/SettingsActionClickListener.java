/*
 * Dispatches the settings screen's buttons by action code. Code 0 builds a three-field
 * password-change dialog. Codes 1 and 2 show confirmation dialogs for unregistering and logging
 * out, whose OK buttons hand off to SettingsConfirmClickListener with codes 0 and 1. Any other
 * code ends the session through AppUtils.handleSessionExpired with false. This class only shows
 * dialogs; the confirm listener does the actual work.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.norteno.monitor.R;
import com.norteno.monitor.SettingsActivity;

// Click listener of the Settings page buttons
public final class SettingsActionClickListener implements android.view.View.OnClickListener {
    public final int action;
    public final SettingsActivity activity;

    public SettingsActionClickListener(SettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (action) {
            case 0: {
                SettingsActivity activity = this.activity;
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                // Padding is 20dp left, 8dp top, 12dp right and none at the bottom, each converted
                // through the activity's dpToPx.
                layout.setPadding(activity.dpToPx(20), activity.dpToPx(8), activity.dpToPx(12), 0);
                // addInputRow appends a row to layout and returns its EditText; only the
                // new-password row passes a second string resource, the other two pass 0.
                EditText oldPwInput = activity.addInputRow(layout,
                        R.string.settings_dlg_old_pw_hint,
                        0);
                EditText newPwInput = activity.addInputRow(layout,
                        R.string.settings_dlg_new_pw_hint,
                        R.string.settings_dlg_new_pw_hint2);
                EditText confirmInput = activity.addInputRow(layout,
                        R.string.settings_dlg_confirm_hint,
                        0);
                // The column of rows is wrapped in a ScrollView so the dialog content can scroll
                // when the three rows don't fit.
                ScrollView scrollView = new ScrollView(activity);
                scrollView.addView(layout);
                AlertDialog dlg = new AlertDialog.Builder(activity)
                        .setTitle(R.string.settings_dlg_change_pw_title)
                        .setView(scrollView)
                        .setPositiveButton(R.string.settings_dlg_change_pw_ok, null)
                        .setNegativeButton(R.string.settings_dlg_cancel, null)
                        .create();
                // The positive button was given no click listener of its own; the dialog and all
                // three inputs go to DialogShowListener, registered before show() so it fires on
                // this showing.
                dlg.setOnShowListener(new DialogShowListener(
                        activity, dlg, oldPwInput, newPwInput, confirmInput));
                dlg.show();
                break;
            }
            case 1: {
                // Unregister confirmation: the OK button carries confirm code 0, which starts the
                // background unregister request.
                new AlertDialog.Builder(this.activity)
                        .setTitle(R.string.settings_unregister_confirm_title)
                        .setMessage(R.string.settings_unregister_confirm_message)
                        .setPositiveButton(R.string.settings_unregister_confirm_ok,
                                new SettingsConfirmClickListener(
                                        this.activity,
                                        0))
                        .setNegativeButton(R.string.settings_dlg_cancel, null)
                        .show();
                break;
            }
            case 2: {
                // Logout confirmation has no title; confirm code 1 falls to the confirm listener's
                // default branch, which clears stored login data.
                new AlertDialog.Builder(this.activity)
                        .setMessage(R.string.logout_confirm_message)
                        .setPositiveButton(R.string.logout_confirm_ok,
                                new SettingsConfirmClickListener(
                                        this.activity,
                                        1))
                        .setNegativeButton(R.string.settings_dlg_cancel, null)
                        .show();
                break;
            }
            default: {
                // Any action outside 0 to 2 ends the session with the flag false, whereas a
                // rejected token after a password change passes true.
                AppUtils.handleSessionExpired(this.activity, false);
                break;
            }
        }
    }
}
