/*
 * Acts on a dialog button press for the stored activity, chosen only by mode; the button index the
 * dialog passes in is ignored.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;

import com.norteno.monitor.StockDetailActivity;
import com.norteno.monitor.SubscribeActivity;

// Modes 0 and 1 open SubscribeActivity; any other mode handles an expired session.
public final class SubscribeDialogClickListener implements android.content.DialogInterface.OnClickListener {
    public final Activity activity;
    public final int mode;

    public SubscribeDialogClickListener(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(android.content.DialogInterface d, int w) {
        switch (mode) {
            case 0:
                activity.startActivity(new Intent(activity, SubscribeActivity.class));
                break;
            case 1:
                activity.startActivity(new Intent(activity, SubscribeActivity.class));
                break;
            default:
                // This mode requires the activity to be a StockDetailActivity, or the cast fails.
                // It passes false to handleSessionExpired, while the report toasts pass true.
                AppUtils.handleSessionExpired((StockDetailActivity) activity, false);
                break;
        }
    }
}
