/*
 * Forwards the system back callback to one of three activities by kind: 0 calls
 * AuthActivity.handleBack, 1 calls MainActivity.handleBack, and any other value calls
 * SettingsActivity.returnToMain. The target must be that subclass or the cast throws.
 */
package app.ui;

import android.window.OnBackInvokedCallback;

import com.norteno.monitor.AuthActivity;
import com.norteno.monitor.MainActivity;
import com.norteno.monitor.SettingsActivity;

public final class BackNavigationCallback implements OnBackInvokedCallback {
    public final int kind;
    public final BaseActivity target;

    public BackNavigationCallback(BaseActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onBackInvoked() {
        switch (kind) {
            case 0:
                ((AuthActivity) target).handleBack();
                return;
            case 1:
                ((MainActivity) target).handleBack();
                return;
            default:
                ((SettingsActivity) target).returnToMain();
                return;
        }
    }
}
