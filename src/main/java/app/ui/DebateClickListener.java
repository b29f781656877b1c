/*
 * A single click listener whose kind decides both how host and payload are cast and what a tap
 * does. Kinds cover sending a given prompt on one of two chat screens and opening the debate
 * screen for a code from a candidate, watchlist entry, search quote or options symbol. Others open
 * a news link or the AI screen, start a background request from settings, or finish onboarding.
 * Host is sometimes the activity and sometimes a list adapter whose host field holds it. Pairing a
 * kind with the wrong object types fails with ClassCastException on the first tap.
 */
package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import app.client.net.ActionTask;

import com.norteno.monitor.AIAssistantActivity;
import com.norteno.monitor.AIChatActivity;
import com.norteno.monitor.CandidatesActivity;
import com.norteno.monitor.DebateActivity;
import com.norteno.monitor.MainActivity;
import com.norteno.monitor.NewsDetailActivity;
import com.norteno.monitor.NorthStarAIActivity;
import com.norteno.monitor.OnboardingActivity;
import com.norteno.monitor.OptionsFlowActivity;
import com.norteno.monitor.R;
import com.norteno.monitor.SearchActivity;
import com.norteno.monitor.SettingsActivity;
import com.norteno.monitor.WatchlistActivity;

// General OnClickListener: by kind, handles navigation and actions on several activities
public final class DebateClickListener implements android.view.View.OnClickListener {
    public final int kind;
    /**
     * Typed as Object because each kind expects something different: an activity, or for kinds 2,
     * 7 and the default a list adapter.
     */
    public final Object host;
    public final Object payload;

    public DebateClickListener(Object host, Object payload, int kind) {
        this.kind = kind;
        this.host = host;
        this.payload = payload;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (kind) {
            case 0: {
                // Kinds 0 and 1 work the same way on two screens: the payload replaces the input
                // text, then that screen's own send method runs.
                AIAssistantActivity activity = (AIAssistantActivity) host;
                activity.inputField.setText((String) payload);
                activity.sendMessage();
                break;
            }
            case 1: {
                AIChatActivity activity = (AIChatActivity) host;
                activity.inputField.setText((String) payload);
                activity.send();
                break;
            }
            case 2: {
                Candidate candidate = (Candidate) payload;
                // Here host is a MultiListAdapter, and the activity that starts the intent is read
                // from its host field.
                CandidatesActivity container = (CandidatesActivity) ((MultiListAdapter) host).host;
                Intent debateIntent = new Intent(container, DebateActivity.class);
                debateIntent.putExtra("code", candidate.code);
                container.startActivity(debateIntent);
                break;
            }
            case 3: {
                String url = (String) payload;
                NewsDetailActivity activity = (NewsDetailActivity) host;
                // Starting the viewer can fail, for example with no app to handle the URL; the
                // error is only printed and the tap has no effect.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 4: {
                String code = (String) payload;
                BaseActivity activity = (BaseActivity) host;
                Intent intent = new Intent(activity, NorthStarAIActivity.class);
                intent.putExtra("code", code);
                activity.startActivity(intent);
                break;
            }
            case 8: {
                TextView statusView = (TextView) payload;
                SettingsActivity activity = (SettingsActivity) host;
                // The status text changes before the ActionTask thread starts, and the same view
                // (possibly null) is handed to that task.
                if (statusView != null) {
                    statusView.setText(R.string.settings_request_sending);
                }
                new Thread(new ActionTask(
                        (Object) activity, statusView, 8)).start();
                break;
            }
            // The default branch is written before cases 7, 6 and 5, but Java matches by label, so
            // it only takes kinds with no case (negative or 9 and up), treating host as a
            // watchlist adapter.
            default: {
                String code = (String) payload;
                WatchlistActivity container = (WatchlistActivity) ((ListItemAdapter) host).host;
                Intent debateIntent = new Intent(container, DebateActivity.class);
                debateIntent.putExtra("code", code);
                container.startActivity(debateIntent);
                break;
            }
            case 7: {
                Quote quote = (Quote) payload;
                SearchActivity container = (SearchActivity) ((ListItemAdapter) host).host;
                Intent debateIntent = new Intent(container, DebateActivity.class);
                debateIntent.putExtra("code", quote.symbol);
                container.startActivity(debateIntent);
                break;
            }
            case 6: {
                String symbol = (String) payload;
                OptionsFlowActivity host = (OptionsFlowActivity) this.host;
                // An empty symbol makes the tap a no-op.
                if (!symbol.isEmpty()) {
                    Intent intent = new Intent(host, DebateActivity.class);
                    intent.putExtra("code", symbol);
                    host.startActivity(intent);
                }
                break;
            }
            case 5: {
                SharedPreferences prefs = (SharedPreferences) payload;
                OnboardingActivity activity = (OnboardingActivity) host;
                // Both boxes must be checked; otherwise a toast is shown and nothing is saved.
                if (activity.agreeCheckBox.isChecked() && activity.termsCheckBox.isChecked()) {
                    // The completion flag and the current time are written with apply, which saves
                    // asynchronously.
                    prefs.edit()
                            .putBoolean("completed", true)
                            .putLong("completed_time", System.currentTimeMillis())
                            .apply();
                    try {
                        Log.d("AlphaPulseFCM", "registerToken: push notifications not configured");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // MainActivity is started and onboarding is finished, so Back doesn't return
                    // to it.
                    activity.startActivity(new Intent(activity, MainActivity.class));
                    activity.finish();
                } else {
                    Toast.makeText(activity, R.string.onboarding_check_both, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }
}
