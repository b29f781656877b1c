/*
 * Drives the change-password dialog on the settings screen. change fills the dialog's three fields
 * in order and returns the toast raised by the positive button. Four rejected inputs and a wrong
 * old password each give their own message while the dialog stays open and usable. A valid change
 * closes the dialog, and the new password then logs in.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsPasswordTest extends ScreenTestBase {
    /** Fills the old, new and confirm fields and taps Change; returns the toast that follows. */
    private static String change(AlertDialog dialog, String old, String pw, String confirm) throws Exception {
        // Assumes the fields are old, new and confirm in screen order, because all walks the view
        // tree in that order.
        List<EditText> f = all(dialog.getWindow().getDecorView(), EditText.class);
        f.get(0).setText(old);
        f.get(1).setText(pw);
        f.get(2).setText(confirm);
        return toastAfter(dialog.getButton(AlertDialog.BUTTON_POSITIVE)::performClick);
    }

    @Test
    public void changePasswordChecksTheFieldsThenTheServer() throws Exception {
        String email = TestBackend.signIn(app());
        SettingsActivity a = open(SettingsActivity.class);
        a.findViewById(R.id.tvLoggedInEmail).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, all(dialog.getWindow().getDecorView(), EditText.class).size());

        // The expected messages are read by raw resource id. The inputs are an empty new password,
        // a confirmation that differs by one character, ten letters with no digit, and 66
        // characters made of "a1" repeated 33 times.
        assertEquals(a.getString(2131361854), change(dialog, "secret123", "", "newpass123"));
        assertEquals(a.getString(2131361857), change(dialog, "secret123", "newpass123", "newpass124"));
        assertEquals(a.getString(2131361867), change(dialog, "secret123", "abcdefghij", "abcdefghij"));
        String tooLong = "a1".repeat(33);
        assertEquals(a.getString(2131361866), change(dialog, "secret123", tooLong, tooLong));
        assertEquals(a.getString(R.string.settings_dlg_err_old_wrong), change(dialog, "wrongpass1", "newpass123", "newpass123"));
        // The same dialog is reused for every attempt, so after each failure it must still be
        // shown with its button enabled.
        assertTrue(dialog.isShowing());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        assertEquals(a.getString(R.string.settings_pw_changed), change(dialog, "secret123", "newpass123", "newpass123"));
        assertFalse(dialog.isShowing());
        assertEquals(200, loginStatus(email, "newpass123"));
    }
}
