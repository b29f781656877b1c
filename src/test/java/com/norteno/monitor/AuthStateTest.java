/*
 * Checks AuthActivity's local state: which views each mode and method shows, back navigation from
 * the register form, the password and code visibility toggles, and how a half-filled form
 * survives. The draft test follows three paths in order. First, recreation restores the form
 * through the saved Bundle. Second, a full stop and destroy saves it to the "auth_draft"
 * preferences, which a fresh activity reads. Third, a completed registration empties those
 * preferences. In the assertions, mode 1 is the register form and method 1 is the phone tab.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AuthStateTest extends ScreenTestBase {
    @Test
    public void modeAndMethodSwitchesAndVisibilityToggles() {
        // setupActivity runs create, start and resume, so the login form is already on screen.
        AuthActivity a = Robolectric.setupActivity(AuthActivity.class);
        assertEquals(a.getString(R.string.login_title), a.titleView.getText().toString());
        assertEquals(View.GONE, a.codeRow.getVisibility());
        a.switchModeButton.performClick();
        assertEquals(a.getString(R.string.register_title), a.titleView.getText().toString());
        assertEquals(a.getString(R.string.register_button), a.submitButton.getText().toString());
        // The code row appears only on the register form.
        assertEquals(View.VISIBLE, a.codeRow.getVisibility());
        // Back on the register form steps back to login instead of leaving.
        a.onBackPressed();
        assertEquals(0, a.mode);
        assertFalse(a.isFinishing());

        a.phoneTab.performClick();
        assertEquals(View.GONE, a.emailForm.getVisibility());
        assertEquals(View.VISIBLE, a.phoneForm.getVisibility());
        // The phone form has no separate register mode, so its switch is hidden.
        assertEquals(View.GONE, a.switchModeButton.getVisibility());
        assertEquals(a.getString(R.string.phone_login_button), a.submitButton.getText().toString());
        a.emailTab.performClick();
        assertEquals(View.VISIBLE, a.emailForm.getVisibility());

        // The password starts masked. The toggle swaps the password variation for the visible one
        // and updates its content description to match.
        int masked = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        assertEquals(masked, a.passwordInput.getInputType());
        a.passwordToggle.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, a.passwordInput.getInputType());
        assertEquals(a.getString(R.string.password_hide), a.passwordToggle.getContentDescription());
        a.passwordToggle.performClick();
        assertEquals(masked, a.passwordInput.getInputType());
        // Each click of the icon flips the code field between plain digits and the hidden
        // number-password variation.
        a.phoneCodeIcon.performClick();
        assertEquals(InputType.TYPE_CLASS_NUMBER, a.phoneCodeInput.getInputType());
        a.phoneCodeIcon.performClick();
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, a.phoneCodeInput.getInputType());
    }

    @Test
    public void draftSurvivesRecreationAndRestartAndIsWipedAfterLogin() throws Exception {
        // The backend must be running before the send-code click below.
        TestBackend.start();
        ActivityController<AuthActivity> c = Robolectric.buildActivity(AuthActivity.class).setup();
        AuthActivity a = c.get();
        String email = "draft" + System.nanoTime() + "@mail.example";
        a.switchModeButton.performClick();
        a.emailInput.setText(email);
        // Sending a code starts the resend countdown, and its deadline must carry over as well.
        toastAfter(a.sendCodeButton::performClick);
        a.phoneTab.performClick();
        // countryCode is set directly, bypassing the picker.
        a.countryCode = "44";
        a.phoneInput.setText("7700900123");

        // Recreation (rotation): the Bundle path.
        AuthActivity b = c.recreate().get();
        assertEquals(1, b.method);
        assertEquals(1, b.mode);
        assertEquals(email, b.emailInput.getText().toString());
        assertEquals("+44 ▾", b.countryCodeButton.getText().toString());
        assertEquals(View.VISIBLE, b.phoneForm.getVisibility());
        // The countdown survives recreation, so the send button stays disabled.
        assertFalse(b.sendCodeButton.isEnabled());

        // Leaving the screen: the "auth_draft" preferences, read by the next screen.
        c.pause().stop().destroy();
        SharedPreferences draft = b.getSharedPreferences("auth_draft", 0);
        assertEquals(email, draft.getString("email", null));
        // The stored codeDeadline equals the field, so the next screen can resume the same
        // countdown.
        assertEquals(b.codeDeadline, draft.getLong("codeDeadline", 0));
        ActivityController<AuthActivity> next = Robolectric.buildActivity(AuthActivity.class).setup();
        AuthActivity d = next.get();
        assertEquals("7700900123", d.phoneInput.getText().toString());
        assertEquals("44", d.countryCode);
        // A fresh activity restores the phone fields and the disabled send button from the
        // preferences.
        assertFalse(d.sendCodeButton.isEnabled());

        // A completed login wipes the draft, and the pause that follows saves nothing.
        d.emailTab.performClick();
        // Switching back to email keeps mode 1, restored from the draft.
        assertEquals(1, d.mode);
        assertEquals(email, d.emailInput.getText().toString());
        d.codeInput.setText(backend.BackendServer.sentCode(email));
        d.passwordInput.setText("secret123");
        d.submitButton.performClick();
        assertTrue(settle(d::isFinishing));
        // This pause runs the same hook that stored the draft earlier, so an empty map proves the
        // wipe held.
        next.pause();
        assertTrue(draft.getAll().isEmpty());
        assertEquals(MainActivity.class.getName(), screen(started(d)));
    }
}
