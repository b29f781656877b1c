/*
 * Tests the in-app update flow that the home screen's version check starts. Update downloads the
 * package into the external cache with a progress dialog and starts the installer through the
 * app's file provider. Without install permission it opens the unknown-sources setting instead,
 * and a failed download shows a toast. Later stores the offered version so the next check stays
 * silent.
 */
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
import app.ui.DownloadUpdateClickListener;
import app.ui.MainTask;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends ScreenTestBase {
    /** Starts the home screen, waits for the update dialog its version check shows and presses a button. */
    private static MainActivity offeredAndPressed(int button) throws Exception {
        MainActivity a = open(MainActivity.class);
        // The test waits for a showing dialog because the version check replies in the background.
        assertTrue(settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog title names the offered version.
        assertEquals("New version 6.7", shadowOf(dialog).getTitle().toString());
        press(dialog, button);
        return a;
    }

    @Test
    public void updateDownloadsAndStartsTheInstaller() throws Exception {
        // Granting package installs selects the download path; the next test leaves it off to
        // reach the settings path.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity a = offeredAndPressed(AlertDialog.BUTTON_POSITIVE);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);

        // The one-element array lets the lambda keep the started intent.
        Intent[] install = new Intent[1];
        assertTrue(settle(() -> (install[0] = started(a)) != null));
        // The progress dialog reaches 100 and closes before the installer starts.
        assertFalse(progress.isShowing());
        assertEquals(100, ((ProgressDialog) progress).getProgress());
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The installer needs read permission on the content URI because the file sits in this
        // app's cache.
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The package is in the external cache, and the installer's URI reaches ApkFileProvider.
        long size = get("https://app.example/api/app/version").getJSONObject("data").getLong("size");
        // The downloaded file must be exactly the size that the version reply announces.
        assertEquals(size, new File(a.getExternalCacheDir(), "update.apk").length());
        // The URI's authority must resolve to this app's provider, which also reports the package
        // MIME type for it.
        assertEquals(ApkFileProvider.class.getName(), a.getPackageManager()
                .resolveContentProvider(install[0].getData().getAuthority(), 0).name);
        assertEquals("application/vnd.android.package-archive", a.getContentResolver().getType(install[0].getData()));
    }

    @Test
    public void withoutInstallPermissionOpensTheUnknownSourcesSetting() throws Exception {
        MainActivity a = offeredAndPressed(AlertDialog.BUTTON_POSITIVE);
        Intent[] next = new Intent[1];
        assertTrue(settle(() -> (next[0] = started(a)) != null));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, next[0].getAction());
        // A "package:" URI with this app's name points the setting at this app.
        assertEquals("package:" + a.getPackageName(), next[0].getDataString());
        assertEquals("Allow install from this source, then tap Update again", ShadowToast.getTextOfLatestToast());

        // A failed download closes the progress and says so.
        new DownloadUpdateClickListener(a, "https://app.example/download/missing.apk").onClick(null, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(settle(() -> !progress.isShowing()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed"));
        // A failed download starts no installer.
        assertNull(started(a));
    }

    @Test
    public void laterSkipsThatVersionNextTime() throws Exception {
        MainActivity a = offeredAndPressed(AlertDialog.BUTTON_NEGATIVE);
        // Later stores the offered version's number under last_notified_version.
        assertEquals(67, a.getSharedPreferences("update_prefs", Context.MODE_PRIVATE).getInt("last_notified_version", 0));

        int dialogs = ShadowDialog.getShownDialogs().size();
        // Rerunning the home task's version check must not show another dialog for the stored
        // version.
        new MainTask(a, 2).run();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
