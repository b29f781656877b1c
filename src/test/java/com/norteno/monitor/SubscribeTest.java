package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.ui.AppUtils;
import app.ui.ResponseHolder;
import app.ui.SubscribeResultHandler;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {

    @After
    public void unpaid() {
        backend.BackendServer.paidUsers = user -> false;
    }

    private static TextView text(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView f = text(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    private static void tap(SubscribeActivity a, int textId) {
        text(a.getWindow().getDecorView(), a.getString(textId)).performClick();
    }

    private static String toastAfter(Runnable tap) throws Exception {
        int before = ShadowToast.shownToastCount();
        tap.run();
        assertTrue(TestBackend.settle(() -> ShadowToast.shownToastCount() > before, 15));
        return ShadowToast.getTextOfLatestToast();
    }

    private static String pending(SubscribeActivity a) {
        return a.getSharedPreferences("paypal_pending", 0).getString("subscription_id", null);
    }

    @Test
    public void planCreatesTheCheckoutAndTheReturnVerifiesTheUnpaidOutcome() throws Exception {
        TestBackend.signIn(RuntimeEnvironment.getApplication());
        ActivityController<SubscribeActivity> c = Robolectric.buildActivity(SubscribeActivity.class).setup();
        SubscribeActivity a = c.get();
        assertTrue(text(a.getWindow().getDecorView(), a.getString(R.string.subscribe_expired)) != null);

        tap(a, R.string.subscribe_btn_monthly);
        Intent[] approve = new Intent[1];
        assertTrue(TestBackend.settle(() -> (approve[0] = shadowOf(a).getNextStartedActivity()) != null, 10));
        String id = pending(a);
        assertTrue(id.startsWith("SUB-"));
        assertEquals(Intent.ACTION_VIEW, approve[0].getAction());
        assertEquals("https://app.example/app/paypal/approve?id=" + id, approve[0].getDataString());

        // Back from the approval page: a silent verify, which the stand-in answers "approval pending".
        String pendingText = a.getString(2131362075);
        assertEquals(pendingText, toastAfter(() -> c.pause().resume()));
        assertEquals(id, pending(a));
        assertFalse(a.isFinishing());
        // Restore asks again, with the same unpaid outcome.
        assertEquals(pendingText, toastAfter(() -> tap(a, R.string.paypal_restore)));
        assertFalse(AppUtils.isPaidUser(a));
    }

    @Test
    public void signedOutThePlanButtonsAskForSignIn() {
        SubscribeActivity a = Robolectric.setupActivity(SubscribeActivity.class);
        tap(a, R.string.subscribe_btn_yearly);
        assertEquals(a.getString(R.string.paypal_error_not_logged_in), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("return_after_login", false));
    }

    @Test
    public void statusCardAndVerifyOutcomes() throws Exception {
        String email = TestBackend.signIn(RuntimeEnvironment.getApplication());
        SubscribeActivity a = Robolectric.setupActivity(SubscribeActivity.class);
        assertEquals(a.getString(R.string.paypal_error_no_sub_id), toastAfter(() -> tap(a, R.string.paypal_restore)));

        // An id the server does not know is dropped.
        a.saveSubscriptionId("SUB-UNKNOWN");
        assertEquals(a.getString(2131362071, "subscription_not_found"), toastAfter(() -> tap(a, R.string.paypal_restore)));
        assertNull(pending(a));

        // Activation still pending: verified again 4 s later, up to attempt 3.
        tap(a, R.string.subscribe_btn_monthly);
        assertTrue(TestBackend.settle(() -> shadowOf(a).getNextStartedActivity() != null, 10));
        ResponseHolder activating = new ResponseHolder();
        activating.status = 200;
        activating.data = new JSONObject().put("ok", false).put("error", "activation_pending");
        int before = ShadowToast.shownToastCount();
        new SubscribeResultHandler(a, new ProgressDialog(a), activating, 0, false).run();
        assertEquals(before, ShadowToast.shownToastCount());
        assertEquals(a.getString(2131362075), toastAfter(() -> { }));
        new SubscribeResultHandler(a, new ProgressDialog(a), activating, 3, false).run();
        assertEquals(a.getString(2131362077), ShadowToast.getTextOfLatestToast());

        // The status card follows the stored entitlement; only this test makes the stand-in answer paid.
        backend.BackendServer.paidUsers = email::equals;
        AppUtils.fetchEntitlement(a);
        SubscribeActivity paid = Robolectric.setupActivity(SubscribeActivity.class);
        assertTrue(text(paid.getWindow().getDecorView(), paid.getString(R.string.subscribe_active)) != null);
    }

    @Test
    public void aPhoneAccountNeedsAnEmailForCheckout() throws Exception {
        TestBackend.start();
        String phone = "+4915" + String.format("%09d", System.nanoTime() % 1_000_000_000L);
        int[] status = new int[1];
        AppUtils.postAppRequest("/auth/phone/code", new JSONObject().put("phone", phone), status, null);
        JSONObject reg = AppUtils.postAppRequest("/auth/phone/register", new JSONObject().put("phone", phone)
                .put("code", backend.BackendServer.sentCode(phone)), status, null);
        AppUtils.saveAuth(RuntimeEnvironment.getApplication(), reg.getString("token"), phone);
        SubscribeActivity a = Robolectric.setupActivity(SubscribeActivity.class);
        assertEquals(a.getString(R.string.paypal_email_required_for_subscription), toastAfter(() -> tap(a, R.string.subscribe_btn_monthly)));
        assertNull(pending(a));
    }
}
