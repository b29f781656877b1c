package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import app.ui.AppUtils;
import app.ui.DownloadUpdateClickListener;
import app.ui.MainTask;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /** Starts the home screen and waits for the update dialog its version check shows. */
    private static AlertDialog offered(MainActivity[] out) throws Exception {
        TestBackend.start();
        out[0] = Robolectric.setupActivity(MainActivity.class);
        assertTrue(TestBackend.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version 6.7", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void updateDownloadsAndStartsTheInstaller() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity[] a = new MainActivity[1];
        offered(a).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);

        Intent[] install = new Intent[1];
        assertTrue(TestBackend.settle(() -> (install[0] = shadowOf(a[0]).getNextStartedActivity()) != null, 15));
        assertFalse(progress.isShowing());
        assertEquals(100, ((ProgressDialog) progress).getProgress());
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The package is in the external cache, and the installer's URI reaches ApkFileProvider.
        byte[] saved = Files.readAllBytes(new File(a[0].getExternalCacheDir(), "update.apk").toPath());
        JSONObject release = new JSONObject(AppUtils.fetchUrl(5000, "https://app.example/api/app/version")).getJSONObject("data");
        assertEquals(release.getInt("size"), saved.length);
        assertEquals(ApkFileProvider.class.getName(), a[0].getPackageManager()
                .resolveContentProvider(install[0].getData().getAuthority(), 0).name);
        assertEquals("application/vnd.android.package-archive", a[0].getContentResolver().getType(install[0].getData()));
    }

    @Test
    public void withoutInstallPermissionOpensTheUnknownSourcesSetting() throws Exception {
        MainActivity[] a = new MainActivity[1];
        offered(a).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent[] next = new Intent[1];
        assertTrue(TestBackend.settle(() -> (next[0] = shadowOf(a[0]).getNextStartedActivity()) != null, 15));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, next[0].getAction());
        assertEquals("package:" + a[0].getPackageName(), next[0].getDataString());
        assertEquals("Allow install from this source, then tap Update again", ShadowToast.getTextOfLatestToast());

        // A failed download closes the progress and says so.
        new DownloadUpdateClickListener(a[0], "https://app.example/download/missing.apk").onClick(null, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(TestBackend.settle(() -> !progress.isShowing(), 15));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed"));
        assertNull(shadowOf(a[0]).getNextStartedActivity());
    }

    @Test
    public void laterSkipsThatVersionNextTime() throws Exception {
        MainActivity[] a = new MainActivity[1];
        offered(a).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(67, a[0].getSharedPreferences("update_prefs", Context.MODE_PRIVATE).getInt("last_notified_version", 0));

        int dialogs = ShadowDialog.getShownDialogs().size();
        new MainTask(a[0], 2).run();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
