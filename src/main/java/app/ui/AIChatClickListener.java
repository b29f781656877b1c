/*
 * Holds an activity and a mode and passes each view click on to one of two activity handlers.
 */
package app.ui;

import com.norteno.monitor.AIChatActivity;

// Forwards clicks to the AIChatActivity handlers set up in onCreate.
public final class AIChatClickListener implements android.view.View.OnClickListener {
    public final AIChatActivity activity;
    public final int mode;

    public AIChatClickListener(AIChatActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(android.view.View v) {
        // Mode 0 goes to the first handler and every other value goes to the second.
        switch (mode) {
            case 0:
                activity.onBackClicked(v);
                break;
            default:
                activity.onSendClicked(v);
                break;
        }
    }
}
