/*
 * Runs one of four click actions, chosen by a mode fixed in the constructor, and reads its inputs
 * from generic fields whose meaning changes with that mode. The report modes check that a reason
 * was chosen, close the dialog and post the report on a new ReportRunnable thread. The password
 * mode checks three fields on the UI thread and then starts ChangePasswordTask. The scale mode
 * updates StockDetailActivity state and asks it to render again. The constructors differ only in
 * parameter types and order, and that difference picks the mode.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Button;

import com.norteno.monitor.AIChatActivity;
import com.norteno.monitor.DebateActivity;
import com.norteno.monitor.R;
import com.norteno.monitor.SettingsActivity;
import com.norteno.monitor.StockDetailActivity;

// Click handler for the AI report dialogs (0 chat, 1 debate), the change-password dialog (2) and the chart scale buttons (3).
public final class ActionClickListener implements android.view.View.OnClickListener {
    public final BaseActivity target;
    /**
     * Holds a one-element selection array in modes 0 and 1, the new-password field in mode 2 and
     * one of the scale buttons in mode 3.
     */
    public final Object payload;
    /**
     * Typed as KeyEvent.Callback because both dialogs and views implement it: it holds the
     * AlertDialog in modes 0 to 2 and a scale button in mode 3.
     */
    public final android.view.KeyEvent.Callback dialog;
    /**
     * Holds the reported message text in modes 0 and 1, the confirm-password field in mode 2 and
     * the requested scale in mode 3.
     */
    public final Object payload2;
    /**
     * Holds the note field in modes 0 and 1, the old-password field in mode 2 and the third scale
     * button in mode 3.
     */
    public final android.widget.TextView payload3;
    public final int mode;

    public ActionClickListener(android.app.AlertDialog dialog, android.widget.EditText payload3, AIChatActivity target, String payload2, int[] payload) {
        this.mode = 0;
        this.target = target;
        this.payload = payload;
        this.dialog = dialog;
        this.payload2 = payload2;
        this.payload3 = payload3;
    }

    public ActionClickListener(StockDetailActivity target, String payload2, android.widget.Button payload, android.widget.Button dialog, android.widget.Button payload3) {
        this.mode = 3;
        this.target = target;
        this.payload2 = payload2;
        this.payload = payload;
        this.dialog = dialog;
        this.payload3 = payload3;
    }

    public ActionClickListener(SettingsActivity target, android.app.AlertDialog dialog, android.widget.EditText payload3, android.widget.EditText payload, android.widget.EditText payload2) {
        this.mode = 2;
        this.target = target;
        this.dialog = dialog;
        this.payload3 = payload3;
        this.payload = payload;
        this.payload2 = payload2;
    }

    public ActionClickListener(android.app.AlertDialog dialog, android.widget.EditText payload3, DebateActivity target, String payload2, int[] payload) {
        this.mode = 1;
        this.payload = payload;
        this.target = target;
        this.dialog = dialog;
        this.payload2 = payload2;
        this.payload3 = payload3;
    }

    @Override
    public void onClick(android.view.View v) {
        AIChatActivity aiActivity;
        int messageRes;
        StockDetailActivity stockActivity;
        switch (mode) {
            case 0:
                aiActivity = (AIChatActivity) target;
                int[] selection = (int[]) payload;
                // The selection array is shared with the reason picker, and a negative index means
                // nothing was chosen, so the dialog stays open and shows a prompt.
                if (selection[0] < 0) {
                    android.widget.Toast.makeText(aiActivity, R.string.pick, android.widget.Toast.LENGTH_SHORT).show();
                    break;
                }
                ((android.app.AlertDialog) dialog).dismiss();
                // The index is used unchecked in FEEDBACK_REASONS, so the picker may only write
                // indexes inside that array.
                String reason = AIChatActivity.FEEDBACK_REASONS[selection[0]];
                String answer = (String) payload2;
                String note = ((android.widget.EditText) payload3).getText().toString().trim();
                final android.content.Context context = aiActivity.getApplicationContext();
                new Thread(new ReportRunnable(aiActivity, reason, answer, note, context)).start();
                break;
            case 1:
                DebateActivity debateActivity = (DebateActivity) target;
                int[] debateSelection = (int[]) payload;
                if (debateSelection[0] < 0) {
                    android.widget.Toast.makeText(debateActivity, R.string.pick, android.widget.Toast.LENGTH_SHORT).show();
                    break;
                }
                ((android.app.AlertDialog) dialog).dismiss();
                String debateReason = AIChatActivity.FEEDBACK_REASONS[debateSelection[0]];
                String debateAnswer = (String) payload2;
                String debateNote = ((android.widget.EditText) payload3).getText().toString().trim();
                final android.content.Context debateContext = debateActivity.getApplicationContext();
                new Thread(new ReportRunnable(debateReason, debateAnswer, debateNote, debateContext, debateActivity)).start();
                break;
            case 2:
                SettingsActivity settingsActivity = (SettingsActivity) target;
                // Fields are read untrimmed, so spaces count toward length and matching. The
                // checks run in order and the first failure wins: any empty field, then a
                // mismatch, then too short or no letter or digit, then over 64. A 70-character
                // password of letters only gets the third message, not the fourth.
                String oldPw = ((android.widget.EditText) payload3).getText().toString();
                String newPw = ((android.widget.EditText) payload).getText().toString();
                String confirmPw = ((android.widget.EditText) payload2).getText().toString();
                // New password: 8 to 64 characters with at least one letter and one digit
                if (oldPw.isEmpty() || newPw.isEmpty() || confirmPw.isEmpty()) {
                    messageRes = 2131361854;
                } else if (!newPw.equals(confirmPw)) {
                    messageRes = 2131361857;
                } else if (newPw.length() < 8 || !newPw.matches("(?s).*[A-Za-z].*") || !newPw.matches("(?s).*[0-9].*")) {
                    messageRes = 2131361867;
                } else if (newPw.length() > 64) {
                    messageRes = 2131361866;
                } else {
                    // Zero means no error; for example abc12345, with 8 characters, letters and a
                    // digit, ends here.
                    messageRes = 0;
                }
                // On any message the dialog stays open so the fields can be corrected.
                if (messageRes != 0) {
                    android.widget.Toast.makeText(settingsActivity, messageRes, android.widget.Toast.LENGTH_SHORT).show();
                    break;
                }
                android.app.AlertDialog alertDialog = (android.app.AlertDialog) dialog;
                // The positive button is disabled while the task runs; the task receives both the
                // button and the dialog.
                Button positiveBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveBtn.setEnabled(false);
                final android.content.Context settingsContext = settingsActivity.getApplicationContext();
                new Thread(new ChangePasswordTask(settingsActivity, settingsContext, oldPw, newPw, positiveBtn, alertDialog)).start();
                break;
            default:
                stockActivity = (StockDetailActivity) target;
                String requested = (String) payload2;
                // Tapping the scale that is already current does nothing, so no render is
                // requested.
                if (!requested.equals(stockActivity.currentScale)) {
                    stockActivity.currentScale = requested;
                    android.widget.Button clicked = (android.widget.Button) v;
                    StockDetailActivity.highlightScaleButton((android.widget.Button) payload, (android.widget.Button) dialog, (android.widget.Button) payload3, clicked);
                    // chartRequested is cleared before requestChartRender is called with the new
                    // scale.
                    stockActivity.chartRequested = false;
                    stockActivity.requestChartRender(requested);
                    break;
                }
                break;
        }
    }
}
