/*
 * Checks that a server 401 ends the session. expired signs in, swaps the token for one the server
 * does not know and caches a trial entitlement. signInAsked waits for the screen to start sign-in
 * with return_after_login set, then asserts the user is neither logged in nor paid. The first test
 * signs in again and expects the sign-in screen to finish without starting another screen. The
 * second test covers the password-change dialog and the subscription restore.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import app.ui.AppUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SessionExpiryTest extends ScreenTestBase {
    /** A session the server no longer knows, with an entitlement cached for it; returns the account's e-mail. */
    private static String expired() throws Exception {
        String email = TestBackend.signIn(app());
        // nanoTime makes each token distinct, so a second call in the same test still gives a
        // token the server has never issued.
        AppUtils.saveAuth(app(), "expired-" + System.nanoTime(), email);
        // Caching a status first means the isPaidUser check shows the entitlement was cleared, not
        // merely never set.
        app().getSharedPreferences("app_entitlement", 0).edit().putString("status", "trial").commit();
        return email;
    }

    /** Waits until the screen sends the user to sign in; checks the session is gone and returns that intent. */
    private static Intent signInAsked(Activity a) throws Exception {
        Intent[] next = new Intent[1];
        // started consumes each intent, so the assignment inside the lambda keeps the one that
        // arrived.
        assertTrue(settle(() -> (next[0] = started(a)) != null));
        assertEquals(AuthActivity.class.getName(), screen(next[0]));
        assertTrue(next[0].getBooleanExtra("return_after_login", false));
        assertFalse(AppUtils.isLoggedIn(a));
        assertFalse(AppUtils.isPaidUser(a));
        return next[0];
    }

    @Test
    public void a401EndsTheSessionAndSignInReturnsToTheScreen() throws Exception {
        String email = expired();
        SubscribeActivity a = open(SubscribeActivity.class);
        click(a, a.getString(R.string.subscribe_btn_monthly));
        Intent signIn = signInAsked(a);

        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, signIn).setup().get();
        auth.emailInput.setText(email);
        auth.passwordInput.setText("secret123");
        auth.submitButton.performClick();
        assertTrue(settle(auth::isFinishing));
        // Finishing without starting a screen means sign-in hands control back to the screen that
        // asked. The stored e-mail and the entitlement fetch then use the new session.
        assertNull(started(auth));
        assertEquals(email, auth.getSharedPreferences("app_auth", 0).getString("user_email", null));
        AppUtils.fetchUrlOrThrow(5000, auth, "https://app.example/app/entitlement");
    }

    @Test
    public void theSettingsAndSubscriptionCallsEndTheSessionOn401() throws Exception {
        expired();
        SettingsActivity s = open(SettingsActivity.class);
        s.findViewById(R.id.tvLoggedInEmail).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (EditText e : all(dialog.getWindow().getDecorView(), EditText.class)) e.setText("newpass123");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        signInAsked(s);

        // The session must be expired again because the first part of this test already cleared
        // it.
        expired();
        SubscribeActivity a = open(SubscribeActivity.class);
        a.saveSubscriptionId("SUB-ANY");
        click(a, a.getString(R.string.paypal_restore));
        signInAsked(a);
    }
}
