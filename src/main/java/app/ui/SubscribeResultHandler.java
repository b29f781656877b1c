/*
 * Decides what the user sees after a subscription verification and runs on the main thread. The
 * checks run in a fixed order: a success response wins over any error text, pending states are
 * retried before status codes are checked, and the generic error message comes last. Retries go
 * through SubscribeRetryRunnable after a delay; it calls verifySubscription with the next attempt
 * number, which leads back here.
 */
package app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.norteno.monitor.SubscribeActivity;

/**
 * Runnable that handles the result of a subscription verification request.
 */
public final class SubscribeResultHandler implements Runnable {

    public final boolean isManual;
    public final int attempt;
    public final SubscribeActivity activity;
    public final ProgressDialog dialog;
    public final ResponseHolder response;

    public SubscribeResultHandler(SubscribeActivity activity, ProgressDialog dialog,
                                  ResponseHolder response, int attempt, boolean isManual) {
        this.activity = activity;
        this.dialog = dialog;
        this.response = response;
        this.attempt = attempt;
        this.isManual = isManual;
    }

    @Override
    public final void run() {
        // processing is reset before the lifecycle check, so it is cleared even when nothing is
        // shown.
        activity.processing = false;
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.dismiss();
            // A missing error field gives an empty string, and the messages below then use "http_"
            // plus the status instead.
            String error = response.data.optString("error", "");
            if (response.status == 200 && response.data.optBoolean("ok", false)) {
                activity.saveSubscriptionId(null);
                Toast.makeText(activity, 2131362066, Toast.LENGTH_LONG).show();
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                return;
            }
            // activation_pending or paypal_unreachable: retry up to three times
            boolean isActivationPending = "activation_pending".equals(error) ||
                                         "paypal_unreachable".equals(error);
            if (isActivationPending) {
                // Attempts are numbered from 0, so retries are scheduled after attempts 0, 1 and
                // 2, each 4 seconds later; attempt 3 ends the loop with a message.
                if (attempt < 3) {
                    Handler h = new Handler(Looper.getMainLooper());
                    h.postDelayed(new SubscribeRetryRunnable(activity, isManual, attempt), 4000);
                } else {
                    Toast.makeText(activity, 2131362077, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if ("approval_pending".equals(error)) {
                Toast.makeText(activity, 2131362075, Toast.LENGTH_LONG).show();
                return;
            }
            if (response.status == 401) {
                AppUtils.handleSessionExpired(activity, true);
                return;
            }
            if (response.status == -1) {
                Toast.makeText(activity, 2131362073, Toast.LENGTH_LONG).show();
                return;
            }
            // Error text falls back to "http_<status>" when the server gave none
            if (error.startsWith("subscription_") || response.status == 404) {
                activity.saveSubscriptionId(null);
                String errVal = activity.getString(2131362071, error.isEmpty() ? ("http_" + response.status) : error);
                Toast.makeText(activity, errVal, Toast.LENGTH_LONG).show();
                return;
            }
            if (response.status == 429) {
                Toast.makeText(activity, 2131362078, Toast.LENGTH_LONG).show();
                return;
            }
            // Every remaining case ends here; for example, status 500 with no error text formats
            // "http_500" into string 2131362070.
            String errVal = activity.getString(2131362070, error.isEmpty() ? ("http_" + response.status) : error);
            Toast.makeText(activity, errVal, Toast.LENGTH_LONG).show();
        }
    }
}
