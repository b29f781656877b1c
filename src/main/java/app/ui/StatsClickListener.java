/*
 * Handles stats screen clicks. Mode 0 starts a new FetchTask of kind 9 for the activity on each
 * click, and any other mode opens the backtest screen.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.norteno.monitor.BacktestActivity;
import com.norteno.monitor.StatsActivity;

public final class StatsClickListener implements View.OnClickListener {
  public final int mode;
  public final StatsActivity activity;
  public StatsClickListener(StatsActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    switch (this.mode) {
      case 0:
        new FetchTask(this.activity, 9).execute(new Void[0]);
        return;
    }
    this.activity.startActivity(new Intent(this.activity, BacktestActivity.class));
  }
}
