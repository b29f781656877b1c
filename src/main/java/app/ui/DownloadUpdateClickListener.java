/*
 * Handles the "Update" choice: it shows a horizontal progress dialog scaled 0 to 100 and starts
 * ActivityTask kind 1 on a new thread with the host, the url and that dialog.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.norteno.monitor.MainActivity;

public final class DownloadUpdateClickListener implements DialogInterface.OnClickListener {
    public final MainActivity host;
    public final String url;

    public DownloadUpdateClickListener(MainActivity host, String url) {
        this.host = host;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ProgressDialog progressDialog = new ProgressDialog(host);
        progressDialog.setMessage("Downloading update...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        // The user cannot dismiss it by back or an outside tap, so it stays up until code
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new ActivityTask(host, url, progressDialog, 1)).start();
    }
}
