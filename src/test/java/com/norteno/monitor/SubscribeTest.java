/*
 * Tests the subscription screen. Choosing a plan creates a checkout on the backend, keeps the
 * returned subscription id in the pending preferences and opens the approval page with a VIEW
 * intent. Resuming the screen verifies that id silently. The tests also cover signed-out and
 * phone-only accounts, restoring with no id or an unknown id, retries of a pending activation, and
 * the status card once the stored entitlement is paid.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Intent;
import app.ui.AppUtils;
import app.ui.ResponseHolder;
import app.ui.SubscribeResultHandler;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubscribeTest extends ScreenTestBase {
    /**
     * Clicks the view whose text is the given string resource.
     */
    private static void tap(SubscribeActivity a, int textId) {
        find(a, a.getString(textId)).performClick();
    }

    private static String pending(SubscribeActivity a) {
        // Reads the pending subscription id that the screen stores, or null when none is kept.
        return a.getSharedPreferences("paypal_pending", 0).getString("subscription_id", null);
    }

    @Test
    public void planCreatesTheCheckoutAndTheReturnVerifiesTheUnpaidOutcome() throws Exception {
        TestBackend.signIn(app());
        // A controller lets the test drive pause and resume by hand.
        ActivityController<SubscribeActivity> c = openController(SubscribeActivity.class);
        SubscribeActivity a = c.get();
        // A fresh signed-in user without a subscription sees the expired status.
        assertNotNull(find(a, a.getString(R.string.subscribe_expired)));

        tap(a, R.string.subscribe_btn_monthly);
        // The one-element array lets the lambda keep the started intent for use after the wait.
        Intent[] approve = new Intent[1];
        assertTrue(settle(() -> (approve[0] = started(a)) != null));
        String id = pending(a);
        // The id stored before leaving the app is the same id the approval page receives in its
        // query.
        assertTrue(id.startsWith("SUB-"));
        assertEquals(Intent.ACTION_VIEW, approve[0].getAction());
        assertEquals("https://app.example/app/paypal/approve?id=" + id, approve[0].getDataString());

        // Back from the approval page: a silent verify, which the stand-in answers "approval pending".
        assertEquals(a.getString(2131362075), toastAfter(() -> c.pause().resume()));
        // A pending answer keeps the id, leaves the screen open and leaves the user unpaid.
        assertEquals(id, pending(a));
        assertFalse(a.isFinishing());
        assertFalse(AppUtils.isPaidUser(a));
    }

    @Test
    public void signedOutThePlanButtonsAskForSignIn() {
        SubscribeActivity a = open(SubscribeActivity.class);
        tap(a, R.string.subscribe_btn_yearly);
        assertEquals(a.getString(R.string.paypal_error_not_logged_in), ShadowToast.getTextOfLatestToast());
        Intent next = started(a);
        assertEquals(AuthActivity.class.getName(), screen(next));
        assertTrue(next.getBooleanExtra("return_after_login", false));
    }

    @Test
    public void statusCardAndVerifyOutcomes() throws Exception {
        String email = TestBackend.signIn(app());
        SubscribeActivity a = open(SubscribeActivity.class);
        // With no stored id, restore only shows the no-id toast.
        assertEquals(a.getString(R.string.paypal_error_no_sub_id), toastAfter(() -> tap(a, R.string.paypal_restore)));

        // An id the server does not know is dropped.
        a.saveSubscriptionId("SUB-UNKNOWN");
        // The unknown-id message is formatted with the server's error string, and the stored id is
        // then removed.
        assertEquals(a.getString(2131362071, "subscription_not_found"), toastAfter(() -> tap(a, R.string.paypal_restore)));
        assertNull(pending(a));

        // Activation still pending: verified again 4 s later, up to attempt 3.
        tap(a, R.string.subscribe_btn_monthly);
        assertTrue(settle(() -> started(a) != null));
        // A 200 reply whose body reports a pending activation drives the result handler without
        // the network.
        ResponseHolder activating = new ResponseHolder();
        activating.status = 200;
        activating.data = new JSONObject().put("ok", false).put("error", "activation_pending");
        int before = ShadowToast.shownToastCount();
        // At attempt 0 the handler shows nothing at once; the pending message appears only after
        // its scheduled follow-up verify runs.
        new SubscribeResultHandler(a, new ProgressDialog(a), activating, 0, false).run();
        assertEquals(before, ShadowToast.shownToastCount());
        assertEquals(a.getString(2131362075), toastAfter(() -> { }));
        // At attempt 3 the retries end and a different message is shown.
        new SubscribeResultHandler(a, new ProgressDialog(a), activating, 3, false).run();
        assertEquals(a.getString(2131362077), ShadowToast.getTextOfLatestToast());

        // The status card follows the stored entitlement; only this test makes the stand-in answer paid.
        backend.BackendServer.paidUsers = email::equals;
        // Fetching stores the paid entitlement, and a newly opened screen reads it into the status
        // card.
        AppUtils.fetchEntitlement(a);
        SubscribeActivity paid = open(SubscribeActivity.class);
        assertNotNull(find(paid, paid.getString(R.string.subscribe_active)));
    }

    @Test
    public void aPhoneAccountNeedsAnEmailForCheckout() throws Exception {
        TestBackend.start();
        // The suffix comes from the clock, padded to nine digits so repeated runs register new
        // accounts; 1234567 becomes "+4915001234567".
        String phone = "+4915" + String.format("%09d", System.nanoTime() % 1_000_000_000L);
        // The session is saved with the phone as the identity, so the account has no e-mail.
        AppUtils.saveAuth(app(), registerPhone(phone).getString("token"), phone);
        SubscribeActivity a = open(SubscribeActivity.class);
        assertEquals(a.getString(R.string.paypal_email_required_for_subscription), toastAfter(() -> tap(a, R.string.subscribe_btn_monthly)));
        // Checkout is refused before anything is created, so no id is stored.
        assertNull(pending(a));
    }
}
