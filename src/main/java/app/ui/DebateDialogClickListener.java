/*
 * Handles a debate screen dialog button: mode 0 passes the activity to the shared session-expired
 * handling, and any other mode closes the activity.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.norteno.monitor.DebateActivity;

public final class DebateDialogClickListener implements DialogInterface.OnClickListener {
  public final DebateActivity activity;
  public final int mode;
  public DebateDialogClickListener(DebateActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int i) {
    Activity activity = this.activity;
    switch (mode) {
      case 0:
        AppUtils.handleSessionExpired(activity, false);
        return;
      default:
        // Closes the debate screen whichever button in this mode was pressed.
        activity.finish();
        return;
    }
  }
}
