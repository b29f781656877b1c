package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import app.ui.AppUtils;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SessionExpiryTest {

    /** A session the server no longer knows, with an entitlement cached for it; returns the account's e-mail. */
    private static String expired() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String email = TestBackend.signIn(app);
        AppUtils.saveAuth(app, "expired-" + System.nanoTime(), email);
        app.getSharedPreferences("app_entitlement", 0).edit().putString("status", "trial").commit();
        return email;
    }

    private static TextView text(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView f = text(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Waits until the screen sends the user to sign in; checks the session is gone and returns that intent. */
    private static Intent signInAsked(Activity a) throws Exception {
        Intent[] next = new Intent[1];
        assertTrue(TestBackend.settle(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 10));
        assertEquals(AuthActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getBooleanExtra("return_after_login", false));
        assertFalse(AppUtils.isLoggedIn(a));
        assertFalse(AppUtils.isPaidUser(a));
        return next[0];
    }

    @Test
    public void a401EndsTheSessionAndSignInReturnsToTheScreen() throws Exception {
        String email = expired();
        SubscribeActivity a = Robolectric.setupActivity(SubscribeActivity.class);
        text(a.getWindow().getDecorView(), a.getString(R.string.subscribe_btn_monthly)).performClick();
        Intent signIn = signInAsked(a);

        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, signIn).setup().get();
        auth.emailInput.setText(email);
        auth.passwordInput.setText("secret123");
        auth.submitButton.performClick();
        assertTrue(TestBackend.settle(auth::isFinishing, 10));
        assertNull(shadowOf(auth).getNextStartedActivity());
        assertEquals(email, auth.getSharedPreferences("app_auth", 0).getString("user_email", null));
        AppUtils.fetchUrlOrThrow(5000, auth, "https://app.example/app/entitlement");
    }

    @Test
    public void theSettingsAndSubscriptionCallsEndTheSessionOn401() throws Exception {
        expired();
        SettingsActivity s = Robolectric.setupActivity(SettingsActivity.class);
        s.findViewById(R.id.tvLoggedInEmail).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> f = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), f);
        for (EditText e : f) e.setText("newpass123");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        signInAsked(s);

        expired();
        SubscribeActivity a = Robolectric.setupActivity(SubscribeActivity.class);
        a.saveSubscriptionId("SUB-ANY");
        text(a.getWindow().getDecorView(), a.getString(R.string.paypal_restore)).performClick();
        signInAsked(a);
    }

    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
