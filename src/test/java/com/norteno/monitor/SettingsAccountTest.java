/*
 * Covers the account card on the settings screen. When signed in, it shows the e-mail and a
 * sign-out that asks first, then clears the session, shows a toast, moves to sign-in and finishes.
 * When signed out, it shows the no-account text, hides sign-out and offers a sign-in that returns
 * here. Deleting the account after confirmation ends the session, and the server then refuses the
 * old password. When the server lists the user as paid, the toast warns about the running
 * subscription instead.
 */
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAccountTest extends ScreenTestBase {
    @Test
    public void accountCardShowsTheEmailAndSignOutAsksFirst() throws Exception {
        String email = TestBackend.signIn(app());
        SettingsActivity a = open(SettingsActivity.class);
        assertEquals(email, ((TextView) a.findViewById(R.id.accountEmail)).getText().toString());
        assertEquals(a.getString(R.string.account_manage), ((Button) a.findViewById(R.id.btnAuth)).getText().toString());
        a.findViewById(R.id.tvSignOut).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.logout_confirm_message), shadowOf(confirm).getMessage().toString());
        // press idles the main looper, so the confirm handler has run before the toast and the
        // session are checked.
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.logout_done), ShadowToast.getTextOfLatestToast());
        assertFalse(AppUtils.isLoggedIn(a));
        assertEquals(AuthActivity.class.getName(), screen(started(a)));
        assertTrue(a.isFinishing());
    }

    @Test
    public void signedOutTheCardOffersSignInThatReturnsHere() {
        SettingsActivity a = open(SettingsActivity.class);
        assertEquals(a.getString(R.string.account_no_account), ((TextView) a.findViewById(R.id.accountEmail)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.tvSignOut).getVisibility());
        a.findViewById(R.id.btnAuth).performClick();
        Intent next = started(a);
        assertEquals(AuthActivity.class.getName(), screen(next));
        assertTrue(next.getBooleanExtra("return_after_login", false));
    }

    @Test
    public void deleteAccountAfterConfirmationClearsTheSessionAndWarnsOfAnActiveSubscription() throws Exception {
        String email = TestBackend.signIn(app());
        SettingsActivity a = open(SettingsActivity.class);
        a.findViewById(R.id.btnAuth).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.settings_unregister_confirm_message), shadowOf(confirm).getMessage().toString());
        // Deletion is not finished right after the click, so the test waits for the screen to
        // finish before reading the toast.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(settle(a::isFinishing));
        assertEquals(a.getString(R.string.delete_account_success), ShadowToast.getTextOfLatestToast());
        assertFalse(AppUtils.isLoggedIn(a));
        assertEquals(AuthActivity.class.getName(), screen(started(a)));
        // The old password now gets 401, so the server no longer accepts the account.
        assertEquals(401, loginStatus(email, "secret123"));

        // The server reports a subscription still running: the user is told to cancel it.
        String paid = TestBackend.signIn(app());
        // paidUsers is a predicate on the user, so matching this e-mail marks only the second
        // account as paid. closeScreens resets it to false after the test.
        backend.BackendServer.paidUsers = paid::equals;
        SettingsActivity b = open(SettingsActivity.class);
        b.findViewById(R.id.btnAuth).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(settle(b::isFinishing));
        assertEquals(b.getString(R.string.delete_account_subscription_warning), ShadowToast.getTextOfLatestToast());
    }
}
