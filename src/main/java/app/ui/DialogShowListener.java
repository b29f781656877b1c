/*
 * Attaches the real positive-button handler to an AlertDialog once it is shown, because getButton
 * only returns the button after the dialog is created. Each constructor sets mode and fills the
 * shared fields. onShow casts the fields back by mode and hands them to an ActionClickListener.
 * That listener then replaces the default button behaviour, which would otherwise close the
 * dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.norteno.monitor.AIChatActivity;
import com.norteno.monitor.DebateActivity;
import com.norteno.monitor.SettingsActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
  public final int mode;
  public final BaseActivity host;
  public final AlertDialog dialog;
  /**
   * Typed as Object because their contents differ by mode: the selection array and answer string
   * for feedback, or two EditTexts for settings. The casts in onShow must follow the constructor
   * that was used.
   */
  public final Object extra, data;
  public final EditText input;

  public DialogShowListener(AlertDialog alertDialog, EditText answerInput, AIChatActivity host,
                            String answer, int[] args) {
    this.mode = 0;
    this.host = host;
    this.dialog = alertDialog;
    this.extra = args;
    this.data = answer;
    this.input = answerInput;
  }

  public DialogShowListener(AlertDialog alertDialog, EditText answerInput, DebateActivity host,
                            String answer, int[] args) {
    this.mode = 1;
    this.dialog = alertDialog;
    this.extra = args;
    this.host = host;
    this.data = answer;
    this.input = answerInput;
  }

  /**
   * The second EditText goes into input, the third into extra and the fourth into data, and onShow
   * passes them to ActionClickListener in that same order.
   */
  public DialogShowListener(SettingsActivity host, AlertDialog alertDialog, EditText extra,
                            EditText otherInput, EditText apiKeyData) {
    this.mode = 2;
    this.host = host;
    this.dialog = alertDialog;
    this.input = extra;
    this.extra = otherInput;
    this.data = apiKeyData;
  }

  @Override
  public final void onShow(DialogInterface dialogInterface) {
    Object data = this.data;
    Object extra = this.extra;
    BaseActivity host = this.host;
    switch (this.mode) {
      case 0: {
        AlertDialog dialog = this.dialog;
        AIChatActivity chat = (AIChatActivity) host;
        // The positive button is the send button.
        View button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        int[] selection = (int[]) extra;
        EditText input = this.input;
        String answer = (String) data;
        button.setOnClickListener(
          new ActionClickListener(dialog, input, chat, answer, selection));
        return;
      }
      case 1: {
        AlertDialog dialog = this.dialog;
        View button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        int[] selection = (int[]) extra;
        DebateActivity debate = (DebateActivity) host;
        EditText input = this.input;
        String answer = (String) data;
        button.setOnClickListener(
          new ActionClickListener(dialog, input, debate, answer, selection));
        return;
      }
      default: {
        SettingsActivity settings = (SettingsActivity) host;
        AlertDialog dialog = this.dialog;
        View button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        EditText input = this.input;
        EditText emailInput = (EditText) extra;
        EditText keyInput = (EditText) data;
        button.setOnClickListener(
          new ActionClickListener(settings, dialog, input, emailInput, keyInput));
      }
    }
  }
}
