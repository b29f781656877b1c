/*
 * Covers e-mail sign-up and sign-in on AuthActivity against the test backend. The tests request a
 * code, follow the resend countdown and register with the code the server recorded. They also
 * check local validation of email, password and code, the mapped server errors, and a login that
 * saves the session. Success is checked through the "app_auth" preferences (user_email and token)
 * and through the MainActivity intent that is started. Codes are read back with
 * backend.BackendServer.sentCode, so no mail is needed.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import app.ui.AppUtils;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AuthEmailTest extends ScreenTestBase {
    /**
     * nanoTime makes each address new, so every run registers a fresh account instead of hitting
     * the address-exists error.
     */
    private static String newEmail() {
        return "mail" + System.nanoTime() + "@mail.example";
    }

    @Test
    public void registerWithCodeSavesTheSessionAndOpensMain() throws Exception {
        AuthActivity a = open(AuthActivity.class);
        String email = newEmail();
        a.switchModeButton.performClick();
        // mode 1 is the register form, reached through the switch button.
        assertEquals(1, a.mode);
        a.emailInput.setText(email);
        assertEquals(a.getString(R.string.auth_code_sent, email), toastAfter(a.sendCodeButton::performClick));
        // The resend button counts down 60 s, then is usable again.
        assertFalse(a.sendCodeButton.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The pattern accepts 29 or 30 so the check does not depend on how the remaining time is
        // rounded at this instant.
        assertTrue(a.sendCodeButton.getText().toString().matches("(29|30)s"));
        // 30 + 31 = 61 s of idle time have passed in all, which is beyond the 60 s countdown, so
        // the button is enabled again with its original label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(a.sendCodeButton.isEnabled());
        assertEquals(a.getString(R.string.auth_send_email_code), a.sendCodeButton.getText().toString());

        a.codeInput.setText(backend.BackendServer.sentCode(email));
        a.passwordInput.setText("secret123");
        assertEquals(a.getString(R.string.register_success), toastAfter(a.submitButton::performClick));
        SharedPreferences auth = a.getSharedPreferences("app_auth", 0);
        assertEquals(email, auth.getString("user_email", null));
        assertNotNull(auth.getString("token", null));
        assertEquals(MainActivity.class.getName(), screen(started(a)));
        assertTrue(a.isFinishing());
    }

    @Test
    public void registrationChecksAndServerErrors() throws Exception {
        AuthActivity a = open(AuthActivity.class);
        a.switchModeButton.performClick();
        // An address with no @ is refused locally, and the button is never disabled.
        a.emailInput.setText("ann.mail.example");
        a.sendCodeButton.performClick();
        assertEquals(a.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
        assertTrue(a.sendCodeButton.isEnabled());

        String email = newEmail();
        a.emailInput.setText(email);
        // Format checks run before any request: a six-character password is refused, then a
        // five-digit code. Once the format is valid the request reaches the server.
        a.passwordInput.setText("short1");
        a.codeInput.setText("123456");
        a.submitButton.performClick();
        assertEquals(a.getString(R.string.error_password_short), ShadowToast.getTextOfLatestToast());
        a.passwordInput.setText("secret123");
        a.codeInput.setText("12345");
        a.submitButton.performClick();
        assertEquals(a.getString(R.string.error_code_required), ShadowToast.getTextOfLatestToast());
        // No code was ever sent to this address: the server's error code is shown as its message.
        a.codeInput.setText("123456");
        assertEquals(a.getString(R.string.register_failed, a.getString(R.string.error_code_invalid_or_expired)),
                toastAfter(a.submitButton::performClick));
        // A code for an address that has an account is refused with the server's message; the button comes back.
        a.emailInput.setText(TestBackend.signIn(a));
        // app_auth is cleared first, so the null token checked below reflects only this screen's
        // failed request.
        a.getSharedPreferences("app_auth", 0).edit().clear().commit();
        assertEquals(a.getString(R.string.auth_send_code_failed, a.getString(R.string.error_email_exists)),
                toastAfter(a.sendCodeButton::performClick));
        assertTrue(a.sendCodeButton.isEnabled());
        assertNull(AppUtils.getAuthToken(a));
    }

    @Test
    public void loginSavesTokenAndEmailAndAWrongPasswordShowsTheMappedError() throws Exception {
        AuthActivity a = open(AuthActivity.class);
        String email = TestBackend.signIn(a);
        // app_auth is cleared so that the login below starts with no saved session.
        a.getSharedPreferences("app_auth", 0).edit().clear().commit();
        a.emailInput.setText(email);
        a.passwordInput.setText("wrongpass1");
        assertEquals(a.getString(2131361815, a.getString(R.string.error_invalid_credentials)),
                toastAfter(a.submitButton::performClick));
        // The failed login stores no token.
        assertNull(AppUtils.getAuthToken(a));

        a.passwordInput.setText("secret123");
        a.submitButton.performClick();
        // The one-element array lets the lambda keep the started intent so it can be asserted
        // after settle returns.
        Intent[] next = new Intent[1];
        assertTrue(settle(() -> (next[0] = started(a)) != null));
        assertEquals(MainActivity.class.getName(), screen(next[0]));
        assertEquals(email, a.getSharedPreferences("app_auth", 0).getString("user_email", null));
        assertNotNull(AppUtils.getAuthToken(a));
    }
}
