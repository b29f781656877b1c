/*
 * Records which item was picked in a single-choice dialog list by writing its index into a shared
 * one-element array; every mode does the same.
 */
package app.ui;

import android.content.DialogInterface;


public final class SingleChoiceListener implements DialogInterface.OnClickListener {
  public final int mode;
  public final int[] selection;

  public SingleChoiceListener(int[] selection, int mode) {
    this.mode = mode;
    this.selection = selection;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int which) {
    int[] selection = this.selection;
    switch (this.mode) {
      case 0:
        // The dialog stays open on a pick, and the slot keeps only the latest choice for the send
        // handler to read later.
        selection[0] = which;
        break;
      default:
        selection[0] = which;
        break;
    }
  }
}
