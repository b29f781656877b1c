/*
 * Loads backtest results for BacktestActivity off the UI thread. Mode 0 fetches the preset summary
 * and hands it to showConfigs; mode 1 fetches the custom run whose URL the activity passes as the
 * only parameter and hands it to renderStats. Either way the run button is enabled again and the
 * progress bar hidden when the request ends, whatever its outcome; a failure shows a toast.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.norteno.monitor.BacktestActivity;

import org.json.JSONObject;

public final class BacktestTask extends AsyncTask {
    public final BacktestActivity activity;
    public final int mode;

    public BacktestTask(BacktestActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        String url = mode == 0
                ? "https://service.example/api/app/backtest/presets"
                : (String) params[0];
        // A network failure becomes null; an HTTP error's body comes back for its message.
        try {
            return AppUtils.fetchUrl(30000, url);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        BacktestActivity activity = this.activity;
        activity.runButton.setEnabled(true);
        activity.runButton.setText("Run Backtest");
        activity.progressBar.setVisibility(View.GONE);
        if (result == null) {
            Toast.makeText(activity, "Backtest failed, check the network", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            JSONObject json = new JSONObject((String) result);
            // A non-zero code leaves the results as they are and shows the server's message.
            if (json.optInt("code") != 0) {
                Toast.makeText(activity, "Backtest failed: " + json.optString("msg", "unknown"), Toast.LENGTH_LONG).show();
                return;
            }
            JSONObject data = json.getJSONObject("data");
            if (mode == 0) {
                activity.showConfigs(data);
                // showConfigs appends after the progress bar; the bar goes back to the end, where
                // the trim in onRunBacktestClicked keeps it.
                activity.container.removeView(activity.progressBar);
                activity.container.addView(activity.progressBar);
            } else {
                // renderStats appends the progress bar after the new block, so it is taken out first.
                activity.container.removeView(activity.progressBar);
                activity.renderStats(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
