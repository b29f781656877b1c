/*
 * Dispatches clicks on the NorthStarAIActivity screen by mode. It can close the screen, submit the
 * ticker through the activity's static submitTicker, or open the chat or debate screen. Opening
 * another screen does not finish this one, so back returns here.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.norteno.monitor.AIChatActivity;
import com.norteno.monitor.DebateActivity;
import com.norteno.monitor.NorthStarAIActivity;

/**
 * View.OnClickListener for NorthStarAIActivity.
 * mode 0 = close, 1 = submit ticker, 2 = open AI chat, other = open debate.
 */
public final class NorthStarClickListener implements View.OnClickListener {

    public final int mode;
    public final NorthStarAIActivity activity;

    public NorthStarClickListener(NorthStarAIActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0: {
                this.activity.finish();
                return;
            }
            case 1: {
                NorthStarAIActivity.submitTicker(this.activity);
                return;
            }
            case 2: {
                // Start AIChatActivity
                Intent intent = new Intent(this.activity, AIChatActivity.class);
                this.activity.startActivity(intent);
                return;
            }
            default: {
                // Start DebateActivity, passing the current symbol if any
                Intent intent = new Intent(this.activity, DebateActivity.class);
                String symbol = this.activity.currentSymbol;
                // currentSymbol must not be null here; an empty symbol opens the debate screen
                // without the "code" extra.
                if (!symbol.isEmpty()) {
                    intent.putExtra("code", symbol);
                }
                this.activity.startActivity(intent);
                return;
            }
        }
    }
}
