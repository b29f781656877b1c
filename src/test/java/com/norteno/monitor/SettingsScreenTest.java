/*
 * Tests the settings screen's theme switch, version text, link buttons and update flow. opened
 * clicks a view by id and returns the class of the screen that click started. The theme test
 * starts in dark mode, switches to light and, after idling, reads the activity from the controller
 * again to check the switch and the light background. The update test expects a status text, an
 * offer dialog, a progress dialog during the download and an installer intent. It also expects the
 * downloaded file's size to match the size the server reports.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Switch;
import android.widget.TextView;
import app.ui.AppUtils;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest extends ScreenTestBase {
    private static String opened(SettingsActivity a, int id) {
        a.findViewById(id).performClick();
        // started consumes the intent, so each call sees only the screen its own click started.
        return screen(started(a));
    }

    @Test
    public void themeVersionAndLinks() {
        ActivityController<SettingsActivity> c = openController(SettingsActivity.class);
        SettingsActivity a = c.get();
        Switch theme = a.findViewById(R.id.switchTheme);
        assertTrue(theme.isChecked());
        theme.performClick();
        assertEquals(a.getString(R.string.settings_theme_switch_light), ShadowToast.getTextOfLatestToast());
        assertFalse(AppUtils.isDarkMode(a));
        // Idling lets the theme change take effect. The activity is then read from the controller
        // again, and its switch and window background must show light mode.
        ShadowLooper.idleMainLooper();
        SettingsActivity b = c.get();
        assertFalse(((Switch) b.findViewById(R.id.switchTheme)).isChecked());
        assertEquals(Color.parseColor("#F5F7FA"), ((ColorDrawable) b.getWindow().getDecorView().getBackground()).getColor());

        assertEquals("Polaris 1.0\nbuild 1\n(C) 2026 Polaris", ((TextView) b.findViewById(R.id.tvVersion)).getText().toString());
        assertEquals(PrivacyPolicyActivity.class.getName(), opened(b, R.id.btnPrivacyPolicy));
        assertEquals(TermsOfServiceActivity.class.getName(), opened(b, R.id.btnTermsOfService));
        assertEquals(SupportActivity.class.getName(), opened(b, R.id.btnHelpSupport));
        find(b, "⭐ Upgrade to Pro").performClick();
        assertEquals(SubscribeActivity.class.getName(), screen(started(b)));
    }

    @Test
    public void checkForUpdateDownloadsWithProgressAndStartsTheInstaller() throws Exception {
        SettingsActivity a = open(SettingsActivity.class);
        TextView status = a.findViewById(R.id.tvUpdateStatus);
        a.findViewById(R.id.btnCheckUpdate).performClick();
        assertEquals(a.getString(R.string.settings_request_sending), status.getText().toString());
        // The check finishes asynchronously, so the test waits for the offer dialog to appear.
        assertTrue(settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.settings_request_dialog_title, "6.7"), shadowOf(offer).getTitle().toString());
        assertEquals(a.getString(R.string.settings_request_success, "6.7"), status.getText().toString());

        // press idles the main looper, so the positive handler has shown the progress dialog
        // before it is read.
        press(offer, AlertDialog.BUTTON_POSITIVE);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        Intent[] install = new Intent[1];
        assertTrue(settle(() -> (install[0] = started(a)) != null));
        // By the time the installer intent is started, the progress dialog must be gone.
        assertFalse(progress.isShowing());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The expected byte count comes from the server's version reply, so the cached update file
        // must match it exactly.
        long size = get("https://service.example/api/app/version").getJSONObject("data").getLong("size");
        assertEquals(size, new File(a.getExternalCacheDir(), "update.apk").length());
    }
}
