/*
 * Sets a progress dialog to a fixed percent when run; it is built so the value can be applied on
 * the UI thread.
 */
package app.ui;

import android.app.ProgressDialog;

public final class ProgressUpdateRunnable implements Runnable {
    public final ProgressDialog dialog;
    public final int percent;

    public ProgressUpdateRunnable(ProgressDialog dialog, int percent) {
        this.dialog = dialog;
        this.percent = percent;
    }

    @Override
    public void run() {
        dialog.setProgress(percent);
    }
}
