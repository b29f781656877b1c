/*
 * Shows a "New version" dialog with the release notes when run. "Update" starts downloading the
 * given url, and "Later" stores this version code under the last-notified preference.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.norteno.monitor.MainActivity;

public final class VersionUpdateDialogRunnable implements Runnable {
    public final MainActivity host;
    public final String version;
    public final String notes;
    public final String url;
    public final android.content.SharedPreferences prefs;
    public final int code;

    public VersionUpdateDialogRunnable(MainActivity host, String version, String notes, String url, android.content.SharedPreferences prefs, int code) {
        this.host = host;
        this.version = version;
        this.notes = notes;
        this.url = url;
        this.prefs = prefs;
        this.code = code;
    }

    @Override
    public final void run() {
        // Skipping here avoids attaching a dialog to an activity that is already being torn down.
        if (host.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(host).setTitle("New version " + version).setMessage(notes)
                .setPositiveButton("Update", new DownloadUpdateClickListener(host, url))
                .setNegativeButton("Later", new SaveVersionClickListener(prefs, code)).show();
    }
}
