/*
 * Handles two buttons on the AI assistant screen: action 0 closes the activity, and every other
 * value sends the current message through sendMessage.
 */
package app.ui;

import com.norteno.monitor.AIAssistantActivity;

// AIAssistantClickListener: back button / send button
public final class AIAssistantClickListener implements android.view.View.OnClickListener {
    public final int action;     // 0 = back button, other = send button
    public final AIAssistantActivity activity;

    public AIAssistantClickListener(AIAssistantActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (action) {
            case 0: // back button
                this.activity.finish();
                break;
            default: // send button
                this.activity.sendMessage();
                break;
        }
    }
}
