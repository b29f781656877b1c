/*
 * Runs on a Timer thread and forwards each tick to a screen's main-thread handler, so the screen's
 * work runs on the UI thread. The mode picks both the screen and the TaskRunnable code. The
 * activity passed in must be of the matching class, or the cast throws ClassCastException on the
 * timer thread. Each posted runnable receives this task, which carries the activity.
 */
package app.ui;

import app.client.net.TaskRunnable;

import com.norteno.monitor.CandidatesActivity;
import com.norteno.monitor.CatalystActivity;
import com.norteno.monitor.MessageActivity;
import com.norteno.monitor.PositionActivity;
import com.norteno.monitor.StockDetailActivity;
import com.norteno.monitor.WatchlistActivity;

import java.util.TimerTask;

public final class DelayedPostTask extends TimerTask {

    public final int mode;
    public final BaseActivity activity;

    public DelayedPostTask(BaseActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    // Posts the timer tick to the owning screen's handler
    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                ((CandidatesActivity) activity).mainHandler.post(new TaskRunnable(6, this));
            }
            case 1 -> {
                ((CatalystActivity) activity).mainHandler.post(new TaskRunnable(7, this));
            }
            case 2 -> {
                ((MessageActivity) activity).handler.post(new TaskRunnable(10, this));
            }
            case 3 -> {
                ((PositionActivity) activity).handler.post(new TaskRunnable(12, this));
            }
            case 4 -> {
                ((StockDetailActivity) activity).mainHandler.post(new TaskRunnable(15, this));
            }
            // Every mode above 4 is treated as the watchlist screen.
            default -> {
                ((WatchlistActivity) activity).mainHandler.post(new TaskRunnable(17, this));
            }
        }
    }
}
