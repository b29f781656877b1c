/*
 * Builds a JSON report of an AI answer with source, reason, message and note, posts it through
 * AppUtils.postApi and passes the response to UiTaskRunnable on the activity's UI thread. The mode
 * sets both the source tag and the follow-up mode, and the two always pair up: 0 with ai_chat and
 * 1 with ai_debate. run blocks on the network, so it must be started off the main thread.
 */
package app.ui;

import android.content.Context;

import com.norteno.monitor.AIChatActivity;
import com.norteno.monitor.DebateActivity;

import org.json.JSONObject;

// Posts a report about an AI answer to /report_ai on a background thread (0 chat, 1 debate).
public final class ReportRunnable implements Runnable {
    public final BaseActivity activity;
    public final String reason;
    public final String message;
    public final String note;
    public final Context context;
    /**
     * Set to 0 by the chat constructor and to 1 by the debate constructor; their argument order is
     * what picks one.
     */
    public final int mode;

    public ReportRunnable(AIChatActivity activity, String reason, String message, String note, Context context) {
        this.activity = activity;
        this.reason = reason;
        this.message = message;
        this.note = note;
        this.context = context;
        this.mode = 0;
    }

    public ReportRunnable(String reason, String message, String note, Context context, DebateActivity activity) {
        this.reason = reason;
        this.message = message;
        this.note = note;
        this.context = context;
        this.activity = activity;
        this.mode = 1;
    }

    @Override
    public void run() {
        JSONObject body = new JSONObject();
        ResponseHolder r;
        switch (mode) {
            case 0:
                // A failed put is ignored, so the report is still posted with whatever fields were
                // set.
                try { body.put("source", "ai_chat").put("reason", reason).put("message", message).put("note", note); } catch (Exception ignored) {}
                r = AppUtils.postApi(context, "/report_ai", body);
                activity.runOnUiThread(new UiTaskRunnable(activity, r, 0));
                break;
            default:
                try { body.put("source", "ai_debate").put("reason", reason).put("message", message).put("note", note); } catch (Exception ignored) {}
                r = AppUtils.postApi(context, "/report_ai", body);
                activity.runOnUiThread(new UiTaskRunnable(activity, r, 1));
                break;
        }
    }
}
