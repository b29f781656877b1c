/*
 * Reacts to a dialog button by mode. Mode 0 and the default run the session-expired handling for
 * the chat or strategy screen, while mode 1 asks the system for the notification permission.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.norteno.monitor.AIChatActivity;
import com.norteno.monitor.StrategyActivity;

public final class PermissionDialogClickListener implements DialogInterface.OnClickListener {
  public final int mode;
  public final Activity activity;

  public PermissionDialogClickListener(Activity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int n) {
    Activity activity = this.activity;
    switch (this.mode) {
      case 0:
        AppUtils.handleSessionExpired((AIChatActivity) activity, false);
        return;
      case 1:
        // 1001 is the request code that the activity's permission result callback receives.
        activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1001);
        return;
      default:
        AppUtils.handleSessionExpired((StrategyActivity) activity, false);
    }
  }
}
