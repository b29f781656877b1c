/*
 * Sets a TextView to the loading string for kind 0 or the shown string for any other kind; it is
 * meant to run on the UI thread, and a null view makes it a no-op.
 */
package app.ui;

import android.widget.TextView;

import com.norteno.monitor.R;

// Runnable wrapper: sets a view's text on the UI thread
public final class TextSetterRunnable implements Runnable {
    public final int kind;
    public final TextView view;

    public TextSetterRunnable(TextView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                TextView textView = this.view;
                if (textView != null) {
                    textView.setText(R.string.activity_loading);
                }
                break;
            default:
                TextView handlerTextView = this.view;
                if (handlerTextView != null) {
                    handlerTextView.setText(R.string.activity_shown);
                }
                break;
        }
    }
}
