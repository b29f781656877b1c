/*
 * Covers phone sign-in on AuthActivity's phone tab. The tests pick a dialing code in the
 * searchable picker, then request a code and enter it. They also cover the cases where the number
 * is refused locally, the server rate-limits, the code is wrong, or the number already has an
 * account. For an unknown number, one submit both registers and signs in, and the saved
 * "user_email" then holds the full number with its "+" prefix. Codes are read back from
 * backend.BackendServer.sentCode, and the main looper's clock is advanced to end the resend lock.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import app.ui.AppUtils;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AuthPhoneTest extends ScreenTestBase {
    /**
     * This counter is added to the clock so that two numbers made within the same microsecond
     * still differ.
     */
    private static int numbers;

    private static AuthActivity openPhoneTab() {
        AuthActivity a = open(AuthActivity.class);
        a.phoneTab.performClick();
        return a;
    }

    /** A fresh German mobile number, digits only. */
    private static String newNumber() {
        // The microsecond clock plus the counter is reduced modulo 100,000,000 and zero-padded to
        // eight digits; for example, a sum of 42 gives "15100000042".
        return "151" + String.format("%08d", (System.nanoTime() / 1000 + ++numbers) % 100_000_000);
    }

    /** Picks a dialing code in the searchable picker, as the user does. */
    private static void pick(AuthActivity a, String search, int row) {
        a.countryCodeButton.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        View content = picker.getWindow().getDecorView();
        // The search text filters the list before the click, so the row index counts only the
        // matches; row 0 is the first match.
        findKind(content, EditText.class).setText(search);
        ListView list = findKind(content, ListView.class);
        // row is passed as both the position and the id, and the picker must close after the
        // click.
        list.performItemClick(null, row, row);
        assertFalse(picker.isShowing());
    }

    @Test
    public void pickCountrySendCodeAndSignInRegistersAnUnknownNumber() throws Exception {
        AuthActivity a = openPhoneTab();
        String number = newNumber();
        pick(a, "ger", 0);
        // The button shows the code with a "+" and an arrow, while countryCode holds only digits,
        // as the next test checks.
        assertEquals("+49 ▾", a.countryCodeButton.getText().toString());
        a.phoneInput.setText(number);
        assertEquals(a.getString(R.string.auth_code_sent, "+49" + number), toastAfter(a.sendPhoneCodeButton::performClick));
        assertFalse(a.sendPhoneCodeButton.isEnabled());

        a.phoneCodeInput.setText(backend.BackendServer.sentCode("+49" + number));
        assertEquals(a.getString(R.string.register_success), toastAfter(a.submitButton::performClick));
        assertEquals("+49" + number, a.getSharedPreferences("app_auth", 0).getString("user_email", null));
        assertNotNull(AppUtils.getAuthToken(a));
        assertEquals(MainActivity.class.getName(), screen(started(a)));
    }

    @Test
    public void invalidNumbersWaitsAndCodesAndKnownNumbers() throws Exception {
        AuthActivity a = openPhoneTab();
        pick(a, " +86 ", 0);
        // The spaces and the "+" in the search still find the code, and countryCode keeps only the
        // digits.
        assertEquals("86", a.countryCode);
        // A Chinese number must be 11 digits starting 13-19: refused before anything is sent.
        a.phoneInput.setText("12345678901");
        a.sendPhoneCodeButton.performClick();
        assertEquals(a.getString(R.string.error_invalid_phone), ShadowToast.getTextOfLatestToast());
        assertTrue(a.sendPhoneCodeButton.isEnabled());
        assertNull(backend.BackendServer.sentCode("+8612345678901"));

        // A code sent elsewhere a moment ago: the server's retry_after locks the button for the rest of the minute.
        pick(a, "ger", 0);
        String number = newNumber(), phone = "+49" + number;
        int[] status = new int[1];
        // Requesting a code directly through postAppRequest, outside the screen, starts the
        // server's limit for this number before the screen asks for one.
        AppUtils.postAppRequest("/auth/phone/code", new JSONObject().put("phone", phone), status, null);
        a.phoneInput.setText(number);
        assertEquals(a.getString(R.string.error_rate_limited_phone), toastAfter(a.sendPhoneCodeButton::performClick));
        assertFalse(a.sendPhoneCodeButton.isEnabled());
        // More than 50 000 ms left on phoneDeadline shows that the lock follows the server's wait.
        assertTrue(a.phoneDeadline - System.currentTimeMillis() > 50_000);

        // A wrong code is refused with the server's message.
        a.phoneCodeInput.setText("000000".equals(backend.BackendServer.sentCode(phone)) ? "111111" : "000000");
        assertEquals(a.getString(R.string.error_phone_code_invalid_or_expired), toastAfter(a.submitButton::performClick));

        // A known number signs in (200) without the welcome shown to new accounts.
        String known = "+49" + newNumber();
        registerPhone(known);
        // substring(3) drops the "+49", because the input takes the national part while the picker
        // still holds 49.
        a.phoneInput.setText(known.substring(3));
        // 61 s of looper time ends the earlier rate-limit lock, so the button is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(a.sendPhoneCodeButton.isEnabled());
        String sent = toastAfter(a.sendPhoneCodeButton::performClick);
        a.phoneCodeInput.setText(backend.BackendServer.sentCode(known));
        a.submitButton.performClick();
        assertTrue(settle(() -> AppUtils.getAuthToken(a) != null && a.isFinishing()));
        // The latest toast is still the code-sent message, so no welcome toast followed this
        // sign-in.
        assertEquals(sent, ShadowToast.getTextOfLatestToast());
        assertEquals(known, a.getSharedPreferences("app_auth", 0).getString("user_email", null));
    }
}
