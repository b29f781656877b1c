/*
 * Forwards every edit to the wrapped BackgroundTaskRunnable by calling its run method after the
 * text has changed; the before and during callbacks do nothing.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

public final class TextChangeWatcher implements TextWatcher {
  public final BackgroundTaskRunnable task;
  public TextChangeWatcher(BackgroundTaskRunnable object) {
    this.task = object;
  }

  @Override
  public final void beforeTextChanged(CharSequence charSequence, int n, int n2, int n3) {
  }

  @Override
  public final void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {
  }

  @Override
  public final void afterTextChanged(Editable editable) {
    this.task.run();
  }
}
