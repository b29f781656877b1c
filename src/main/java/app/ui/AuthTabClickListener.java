/*
 * Switches the auth screen to the tab index fixed when this listener was built.
 */
package app.ui;

import android.view.View;

import com.norteno.monitor.AuthActivity;

public final class AuthTabClickListener implements View.OnClickListener {
    public final AuthActivity host;
    public final int index;

    public AuthTabClickListener(AuthActivity host, int index) {
        this.host = host;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        host.switchTab(index);
    }
}
