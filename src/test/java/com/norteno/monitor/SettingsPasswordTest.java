package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import app.ui.AppUtils;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsPasswordTest {

    private static void fields(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
    }

    /** Fills the old, new and confirm fields and taps Change; returns the toast that follows. */
    private static String change(AlertDialog dialog, List<EditText> f, String old, String pw, String confirm) throws Exception {
        f.get(0).setText(old);
        f.get(1).setText(pw);
        f.get(2).setText(confirm);
        int before = ShadowToast.shownToastCount();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestBackend.settle(() -> ShadowToast.shownToastCount() > before, 10));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void changePasswordChecksTheFieldsThenTheServer() throws Exception {
        String email = TestBackend.signIn(RuntimeEnvironment.getApplication());
        SettingsActivity a = Robolectric.setupActivity(SettingsActivity.class);
        a.findViewById(R.id.tvLoggedInEmail).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> f = new ArrayList<>();
        fields(dialog.getWindow().getDecorView(), f);
        assertEquals(3, f.size());

        assertEquals(a.getString(2131361854), change(dialog, f, "secret123", "", "newpass123"));
        assertEquals(a.getString(2131361857), change(dialog, f, "secret123", "newpass123", "newpass124"));
        assertEquals(a.getString(2131361867), change(dialog, f, "secret123", "abcdefghij", "abcdefghij"));
        String tooLong = "a1".repeat(33);
        assertEquals(a.getString(2131361866), change(dialog, f, "secret123", tooLong, tooLong));
        assertEquals(a.getString(R.string.settings_dlg_err_old_wrong), change(dialog, f, "wrongpass1", "newpass123", "newpass123"));
        assertTrue(dialog.isShowing());
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ok.isEnabled());

        assertEquals(a.getString(R.string.settings_pw_changed), change(dialog, f, "secret123", "newpass123", "newpass123"));
        assertFalse(dialog.isShowing());
        int[] status = new int[1];
        AppUtils.postAppRequest("/auth/login", new JSONObject().put("email", email).put("password", "newpass123"), status, null);
        assertEquals(200, status[0]);
    }
}
