/*
 * Serves two separate click roles chosen by action, and reads its three stored fields differently
 * in each. With action 0 it maps a screen name to an activity class, starts it and finishes the
 * current one; it does nothing if the target is the current screen or an unknown name. Any other
 * action toggles a news card between a four-line summary and an unlimited one and swaps the hint
 * text. It reads the views through one-element arrays, so views assigned after the listener was
 * built are still found. Each branch casts the fields, so callers must pass types that match the
 * action.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.norteno.monitor.CandidatesActivity;
import com.norteno.monitor.MainActivity;
import com.norteno.monitor.OptionsFlowActivity;
import com.norteno.monitor.SettingsActivity;
import com.norteno.monitor.WatchlistActivity;

import java.io.Serializable;

/**
 * View.OnClickListener with two uses:
 * action 0: bottom navigation (target screen name, current screen name, activity);
 * otherwise: news card expand/collapse (expanded flag, summary view holder, hint view holder).
 */
public final class NavClickListener implements View.OnClickListener {

    public final int action;
    public final Serializable view;    // target screen name, or boolean[] expanded state
    public final Serializable state;   // current screen name, or TextView[] summary holder
    public final Object detailView;    // Activity, or TextView[] hint holder

    public NavClickListener(Serializable view, Serializable state, Object detailView, int action) {
        this.action = action;
        this.view = view;
        this.state = state;
        this.detailView = detailView;
    }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
            case 0: {
                // Navigate to the target screen unless it is the current one
                String target = (String) this.view;
                String current = (String) this.state;
                // Screen names are compared with string equality, so tapping the current screen
                // does nothing instead of reloading it.
                if (!target.equals(current)) {
                    Activity activity = (Activity) this.detailView;
                    Intent intent = null;
                    // Map screen name to Activity
                    switch (target) {
                        case "options":
                            intent = new Intent(activity, OptionsFlowActivity.class);
                            break;
                        case "screener":
                            intent = new Intent(activity, CandidatesActivity.class);
                            break;
                        case "watchlist":
                            intent = new Intent(activity, WatchlistActivity.class);
                            break;
                        case "monitor":
                            intent = new Intent(activity, MainActivity.class);
                            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward
                            // and removes the activities above it, instead of creating a new
                            // instance.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            break;
                        case "settings":
                            intent = new Intent(activity, SettingsActivity.class);
                            break;
                        default:
                            intent = null;
                            break;
                    }
                    if (intent != null) {
                        activity.startActivity(intent);
                        // Finishing after the start keeps the back stack from growing with each
                        // screen switch.
                        activity.finish();
                    }
                }
                return;
            }
            default: {
                // News card expand/collapse
                boolean[] expanded = (boolean[]) this.view;
                boolean wasExpanded = expanded[0];
                // The flag is flipped first, and the old value decides the new line limit.
                expanded[0] = !wasExpanded;
                TextView[] summaryTv = (TextView[]) this.state;
                TextView summaryView = summaryTv[0];
                if (summaryView != null) {
                    if (!wasExpanded) {
                        // Integer.MAX_VALUE removes the line cap; the 4 below must match the limit
                        // LoadTask sets when it builds the card.
                        summaryView.setMaxLines(Integer.MAX_VALUE);
                    } else {
                        summaryView.setMaxLines(4);
                    }
                }
                TextView[] hintTv = (TextView[]) this.detailView;
                TextView hintView = hintTv[0];
                if (hintView != null) {
                    // The hint follows the new state: after the first tap expanded is true, so it
                    // shows the collapse text.
                    hintView.setText(expanded[0] ? "Collapse \u00ab" : "Tap to expand \u00bb");
                }
                return;
            }
        }
    }
}
