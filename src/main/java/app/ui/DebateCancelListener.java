/*
 * Finishes the debate activity whenever its dialog is cancelled, such as with the back key or a
 * touch outside it.
 */
package app.ui;

import android.content.DialogInterface;

import com.norteno.monitor.DebateActivity;

public final class DebateCancelListener implements DialogInterface.OnCancelListener {
  public final DebateActivity activity;

  public DebateCancelListener(DebateActivity debateActivity) {
    this.activity = debateActivity;
  }

  @Override
  public final void onCancel(DialogInterface dialogInterface) {
    this.activity.finish();
  }
}
