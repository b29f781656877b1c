/*
 * Stores the shown version code under "last_notified_version" when the user picks "Later"; apply()
 * writes in the background, so the click does not wait for disk.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class SaveVersionClickListener implements DialogInterface.OnClickListener {
    public final android.content.SharedPreferences prefs;
    public final int code;

    public SaveVersionClickListener(android.content.SharedPreferences prefs, int code) {
        this.prefs = prefs;
        this.code = code;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        prefs.edit().putInt("last_notified_version", code).apply();
    }
}
