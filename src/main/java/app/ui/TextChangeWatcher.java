/*
 * Forwards every edit to the wrapped BackgroundTaskRunnable by calling its run method after the
 * text has changed; the before and during callbacks do nothing.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

public final class TextChangeWatcher implements TextWatcher {
  public final BackgroundTaskRunnable task;
  public TextChangeWatcher(BackgroundTaskRunnable task) {
    this.task = task;
  }

  @Override
  public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
  }

  @Override
  public final void onTextChanged(CharSequence text, int start, int before, int count) {
  }

  @Override
  public final void afterTextChanged(Editable editable) {
    this.task.run();
  }
}
