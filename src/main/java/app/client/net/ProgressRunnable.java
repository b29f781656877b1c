/*
 * Delivers a progress value to one of two receivers: kind 0 forwards it to a ClientConnection's
 * onProgress, and any other kind sets it on a ProgressDialog.
 */
package app.client.net;

import android.app.ProgressDialog;

public final class ProgressRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    /**
     * The arguments come in the order target, value, kind, which differs from the field order.
     */
    public ProgressRunnable(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((ClientConnection) target).onProgress(value);
                break;
            default:
                ((ProgressDialog) target).setProgress(value);
                break;
        }
    }
}
