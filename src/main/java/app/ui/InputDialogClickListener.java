/*
 * Opens a feedback dialog for the chat or debate screen, or switches a main screen tab, depending
 * on mode. The feedback dialog offers three reason choices and a free-text field. The chosen index
 * lives in a one-element array shared with SingleChoiceListener. DialogShowListener attaches the
 * send handler once the dialog is shown and passes content, the input and that array along.
 */
package app.ui;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.norteno.monitor.AIChatActivity;
import com.norteno.monitor.DebateActivity;
import com.norteno.monitor.MainActivity;
import com.norteno.monitor.R;

public final class InputDialogClickListener implements View.OnClickListener {
  public final int mode;
  /**
   * In modes 0 and 1, the text handed through to the feedback send handler; in other modes, the
   * tab passed to MainActivity.navigateToTab.
   */
  public final String content;
  public final BaseActivity host;

  public InputDialogClickListener(BaseActivity host, String data, int state) {
    this.mode = state;
    this.host = host;
    this.content = data;
  }

  @Override
  public final void onClick(View view) {
    BaseActivity host = this.host;
    switch (this.mode) {
      case 0:
        AIChatActivity AICAC = (AIChatActivity) host;

        String[] items = {
            AICAC.getString(R.string.chat_feedback_inaccurate),
            AICAC.getString(R.string.chat_feedback_incomplete),
            AICAC.getString(R.string.chat_feedback_other)
        };

        // A one-element array, so the choice listener can write the selection and the send handler
        // can read it. The value -1 means no reason is picked yet, matching the -1 checked item
        // given to the builder.
        int[] selectedIndex = {-1};

        EditText input = new EditText(AICAC);
        input.setHint(R.string.chat_feedback_hint);
        // Caps the comment at 500 characters.
        input.setFilters(
            new InputFilter[]{new InputFilter.LengthFilter(500)});

        LinearLayout dialogLayout = new LinearLayout(AICAC);
        dialogLayout.setPadding(48, 0, 48, 0);
        dialogLayout.addView(input,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The send button gets a null listener here, because a builder button listener closes the
        // dialog on every press. The real handler is attached in onShow, once the button exists.
        AlertDialog dialog = new AlertDialog.Builder(AICAC)
                .setTitle(R.string.chat_feedback_title)
                .setSingleChoiceItems(items, -1,
                    new SingleChoiceListener(selectedIndex, 0))
                .setView(dialogLayout)
                .setPositiveButton(R.string.chat_feedback_send, null)
                .setNegativeButton(R.string.common_cancel, null)
                .create();

        dialog.setOnShowListener(
            new DialogShowListener(dialog, input, AICAC, this.content, selectedIndex));
        dialog.show();
        return;
      case 1:
        // Builds the same dialog as mode 0 for the debate screen; only the host and the listener
        // modes differ.
        DebateActivity debate = (DebateActivity) host;
        items = new String[]{
            debate.getString(R.string.chat_feedback_inaccurate),
            debate.getString(R.string.chat_feedback_incomplete),
            debate.getString(R.string.chat_feedback_other)
        };
        selectedIndex = new int[]{-1};
        input = new EditText(debate);
        input.setHint(R.string.chat_feedback_hint);
        input.setFilters(
            new InputFilter[]{new InputFilter.LengthFilter(500)});

        dialogLayout = new LinearLayout(debate);
        dialogLayout.setPadding(48, 0, 48, 0);
        dialogLayout.addView(input,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        AlertDialog feedbackDialog = new AlertDialog.Builder(debate)
                .setTitle(R.string.chat_feedback_title)
                .setSingleChoiceItems(items, -1,
                    new SingleChoiceListener(selectedIndex, 1))
                .setView(dialogLayout)
                .setPositiveButton(R.string.chat_feedback_send, null)
                .setNegativeButton(R.string.common_cancel, null)
                .create();

        feedbackDialog.setOnShowListener(
            new DialogShowListener(feedbackDialog, input, debate, this.content, selectedIndex));
        feedbackDialog.show();
        return;
      default:
        ((MainActivity) host).navigateToTab(this.content);
    }
  }
}
