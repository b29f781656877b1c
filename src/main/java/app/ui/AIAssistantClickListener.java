/*
 * Handles two buttons on the AI assistant screen: action 0 closes the activity, and every other
 * value sends the current message through sendMessage.
 */
package app.ui;

import com.norteno.monitor.AIAssistantActivity;

// AIAssistantClickListener: 返回键 / 发送键
public final class AIAssistantClickListener implements android.view.View.OnClickListener {
    public final int action;     // 0=返回键, 其他=发送键
    public final AIAssistantActivity activity;

    public AIAssistantClickListener(AIAssistantActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (action) {
            case 0: // 返回键
                this.activity.finish();
                break;
            default: // 发送键
                this.activity.sendMessage();
                break;
        }
    }
}
