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
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private static String opened(SettingsActivity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void themeVersionAndLinks() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = c.get();
        Switch theme = a.findViewById(R.id.switchTheme);
        assertTrue(theme.isChecked());
        theme.performClick();
        assertEquals(a.getString(R.string.settings_theme_switch_light), ShadowToast.getTextOfLatestToast());
        assertFalse(AppUtils.isDarkMode(a));
        ShadowLooper.idleMainLooper();
        SettingsActivity b = c.get();
        assertFalse(((Switch) b.findViewById(R.id.switchTheme)).isChecked());
        assertEquals(Color.parseColor("#F5F7FA"), ((ColorDrawable) b.getWindow().getDecorView().getBackground()).getColor());

        assertEquals("Polaris 1.0\nbuild 1\n(C) 2026 Polaris", ((TextView) b.findViewById(R.id.tvVersion)).getText().toString());
        assertEquals(PrivacyPolicyActivity.class.getName(), opened(b, R.id.btnPrivacyPolicy));
        assertEquals(TermsOfServiceActivity.class.getName(), opened(b, R.id.btnTermsOfService));
        assertEquals(SupportActivity.class.getName(), opened(b, R.id.btnHelpSupport));
    }

    @Test
    public void upgradeOpensTheSubscriptionScreen() {
        SettingsActivity a = Robolectric.setupActivity(SettingsActivity.class);
        TextView upgrade = null;
        TextView help = a.findViewById(R.id.btnHelpSupport);
        android.view.ViewGroup section = (android.view.ViewGroup) help.getParent().getParent();
        for (int i = 0; i < section.getChildCount(); i++) {
            if (section.getChildAt(i) instanceof TextView && ((TextView) section.getChildAt(i)).getText().toString().contains("Upgrade")) {
                upgrade = (TextView) section.getChildAt(i);
            }
        }
        upgrade.performClick();
        assertEquals(SubscribeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checkForUpdateDownloadsWithProgressAndStartsTheInstaller() throws Exception {
        TestBackend.start();
        SettingsActivity a = Robolectric.setupActivity(SettingsActivity.class);
        TextView status = a.findViewById(R.id.tvUpdateStatus);
        a.findViewById(R.id.btnCheckUpdate).performClick();
        assertEquals(a.getString(R.string.settings_request_sending), status.getText().toString());
        assertTrue(TestBackend.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.settings_request_dialog_title, "6.7"), shadowOf(offer).getTitle().toString());
        assertEquals(a.getString(R.string.settings_request_success, "6.7"), status.getText().toString());

        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        Intent[] install = new Intent[1];
        assertTrue(TestBackend.settle(() -> (install[0] = shadowOf(a).getNextStartedActivity()) != null, 15));
        assertFalse(progress.isShowing());
        assertEquals(100, ((ProgressDialog) progress).getProgress());
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals(ApkFileProvider.class.getName(), a.getPackageManager()
                .resolveContentProvider(install[0].getData().getAuthority(), 0).name);
        JSONObject release = new JSONObject(AppUtils.fetchUrl(5000, "https://service.example/api/app/version")).getJSONObject("data");
        assertEquals(release.getInt("size"), new File(a.getExternalCacheDir(), "update.apk").length());
    }
}
