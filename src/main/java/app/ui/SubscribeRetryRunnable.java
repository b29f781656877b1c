/*
 * Performs one delayed retry of subscription verification: it calls verifySubscription with the
 * stored flag and the attempt number plus one. The call is skipped if the activity is finishing or
 * destroyed by the time the delay ends.
 */
package app.ui;

import com.norteno.monitor.SubscribeActivity;

/**
 * Runnable that retries subscription verification with the next attempt number.
 */
public final class SubscribeRetryRunnable implements Runnable {

    public final boolean fromResume;
    public final int attempt;
    public final SubscribeActivity activity;

    public SubscribeRetryRunnable(SubscribeActivity activity, boolean fromResume, int attempt) {
        this.activity = activity;
        this.fromResume = fromResume;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        SubscribeActivity activity = this.activity;
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.verifySubscription(this.fromResume, this.attempt + 1);
        }
    }
}
