/*
 * Asks the server, on a worker thread, whether the stored PayPal subscription is active, and hands
 * the answer to SubscribeResultHandler on the UI thread. A confirmed subscription also refreshes
 * the stored entitlement, so the paid features follow the server's answer.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Context;

import com.norteno.monitor.SubscribeActivity;

import org.json.JSONObject;

public final class SubscribeVerifyRunnable implements Runnable {
    public final SubscribeActivity activity;
    public final Context appContext;
    public final String subscriptionId;
    public final ProgressDialog dialog;
    public final int attempt;
    public final boolean silent;

    public SubscribeVerifyRunnable(SubscribeActivity activity, Context appContext, String subscriptionId,
                                   ProgressDialog dialog, int attempt, boolean silent) {
        this.activity = activity;
        this.appContext = appContext;
        this.subscriptionId = subscriptionId;
        this.dialog = dialog;
        this.attempt = attempt;
        this.silent = silent;
    }

    @Override
    public final void run() {
        ResponseHolder response;
        try {
            response = AppUtils.postApi(appContext, "/paypal/verify",
                    new JSONObject().put("subscription_id", subscriptionId));
        } catch (Exception e) {
            // Building the body failed; the handler reports it like a network failure.
            response = new ResponseHolder();
            response.status = -1;
        }
        if (response.status == 200 && response.data.optBoolean("ok", false)) {
            AppUtils.fetchEntitlement(appContext);
        }
        activity.runOnUiThread(new SubscribeResultHandler(activity, dialog, response, attempt, silent));
    }
}
