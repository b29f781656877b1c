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
  public StatsClickListener(StatsActivity statsActivity, int state) {
    this.mode = state;
    this.activity = statsActivity;
  }

  @Override
  public final void onClick(View view) {
    StatsActivity activity;
    switch (this.mode) {
      case 0:
        activity = this.activity;
        new FetchTask(activity, 9).execute(new Void[0]);
        return;
    }
    activity = this.activity;
    activity.startActivity(new Intent(activity, BacktestActivity.class));
  }
}
