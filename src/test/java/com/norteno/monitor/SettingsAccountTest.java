package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import app.ui.AppUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAccountTest {

    @After
    public void unpaid() {
        backend.BackendServer.paidUsers = user -> false;
    }

    private static SettingsActivity signedIn(String[] email) throws Exception {
        email[0] = TestBackend.signIn(RuntimeEnvironment.getApplication());
        return Robolectric.setupActivity(SettingsActivity.class);
    }

    private static int login(String email, String password) throws Exception {
        int[] status = new int[1];
        AppUtils.postAppRequest("/auth/login", new JSONObject().put("email", email).put("password", password), status, null);
        return status[0];
    }

    @Test
    public void accountCardShowsTheEmailAndSignOutAsksFirst() throws Exception {
        String[] email = new String[1];
        SettingsActivity a = signedIn(email);
        assertEquals(email[0], ((TextView) a.findViewById(R.id.accountEmail)).getText().toString());
        assertEquals(a.getString(R.string.account_manage), ((Button) a.findViewById(R.id.btnAuth)).getText().toString());
        a.findViewById(R.id.tvSignOut).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.logout_confirm_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.logout_done), ShadowToast.getTextOfLatestToast());
        assertFalse(AppUtils.isLoggedIn(a));
        assertEquals(AuthActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void signedOutTheCardOffersSignInThatReturnsHere() {
        SettingsActivity a = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals(a.getString(R.string.account_no_account), ((TextView) a.findViewById(R.id.accountEmail)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.tvSignOut).getVisibility());
        a.findViewById(R.id.btnAuth).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("return_after_login", false));
    }

    @Test
    public void deleteAccountAfterConfirmationClearsTheSessionAndWarnsOfAnActiveSubscription() throws Exception {
        String[] email = new String[1];
        SettingsActivity a = signedIn(email);
        a.findViewById(R.id.btnAuth).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.settings_unregister_confirm_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestBackend.settle(a::isFinishing, 10));
        assertEquals(a.getString(R.string.delete_account_success), ShadowToast.getTextOfLatestToast());
        assertFalse(AppUtils.isLoggedIn(a));
        assertEquals(AuthActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(401, login(email[0], "secret123"));

        // The server reports a subscription still running: the user is told to cancel it.
        SettingsActivity b = signedIn(email);
        backend.BackendServer.paidUsers = email[0]::equals;
        b.findViewById(R.id.btnAuth).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestBackend.settle(b::isFinishing, 10));
        assertEquals(b.getString(R.string.delete_account_subscription_warning), ShadowToast.getTextOfLatestToast());
    }
}
