/*
 * Routes a click on the subscribe screen to one activity call chosen by the mode fixed at
 * construction: closing the screen, starting checkout with the plan string "month" or "year", or
 * checking the subscription again.
 */
package app.ui;

import android.view.View;

import com.norteno.monitor.SubscribeActivity;

/**
 * View.OnClickListener for SubscribeActivity.
 */
public final class SubscribeClickListener implements View.OnClickListener {

    public final int mode;
    public final SubscribeActivity activity;

    public SubscribeClickListener(SubscribeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    // mode 0 = close, 1 = monthly checkout, 2 = yearly checkout, other = verify subscription
    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0: {
                this.activity.finish();
                return;
            }
            case 1: {
                this.activity.startCheckout("month");
                return;
            }
            case 2: {
                this.activity.startCheckout("year");
                return;
            }
            default: {
                // Any mode other than 0, 1 or 2 verifies, passing false and attempt number 0.
                this.activity.verifySubscription(false, 0);
                return;
            }
        }
    }
}
