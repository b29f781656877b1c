/*
 * Handles the keyboard action on a text field for one of two screens chosen by mode, casting the
 * stored activity to that screen's type.
 */
package app.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import com.norteno.monitor.NorthStarAIActivity;
import com.norteno.monitor.SearchActivity;

/**
 * TextView.OnEditorActionListener for NorthStarAIActivity (mode 0) and SearchActivity (other modes).
 */
public final class EditorActionListener implements TextView.OnEditorActionListener {

    public final int mode;
    public final BaseActivity activity;

    public EditorActionListener(BaseActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (this.mode) {
            case 0: {
                // Submits whatever the actionId or the field's text, and always reports the event
                // as handled.
                NorthStarAIActivity.submitTicker((NorthStarAIActivity) this.activity);
                return true;
            }
            default: {
                // Run a search with the trimmed input text if not empty
                SearchActivity act = (SearchActivity) this.activity;
                String text = act.searchInput.getText().toString().trim();
                // Input that is blank after trimming starts no search, but the event is still
                // consumed by returning true.
                if (!text.isEmpty()) {
                    act.runSearch(text);
                }
                return true;
            }
        }
    }
}
