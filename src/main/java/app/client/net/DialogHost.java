/*
 * Abstract cancel listener whose subclasses supply the activity, state restoring, dismissal and
 * content display.
 */
package app.client.net;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

public abstract class DialogHost implements DialogInterface.OnCancelListener {
    /**
     * Volatile so a cancel recorded on one thread is visible to others.
     */
    public volatile boolean canceled;

    public abstract Activity getActivity();

    public abstract void restoreState(Bundle savedInstanceState);

    public abstract void dismissDialog();

    public abstract void showContent();
}
