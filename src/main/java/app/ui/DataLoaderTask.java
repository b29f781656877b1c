/*
 * Fetches data for one symbol on a background thread and hands the result to the UI thread. The
 * constructor's argument order picks the mode. Symbol first gives mode 0, a composite request with
 * a 10 second timeout whose data object is kept only when the response code is 0. Activity first
 * gives mode 1, a window request with a 15 second timeout whose outcome is paired with a status
 * code. Either way the result, null on failure, is posted through runOnUiThread, so the layout is
 * only touched on the UI thread.
 */
package app.ui;

import android.app.Activity;
import android.widget.LinearLayout;

import app.client.net.ActionTask;

import org.json.JSONObject;

public final class DataLoaderTask implements Runnable {
    public final int mode;
    public final BaseActivity context;
    public final String symbol;
    public final LinearLayout layout;

    public DataLoaderTask(String symbol, BaseActivity context, LinearLayout layout) {
        this.mode = 0;
        this.symbol = symbol;
        this.context = context;
        this.layout = layout;
    }

    public DataLoaderTask(BaseActivity context, String symbol, LinearLayout layout) {
        this.mode = 1;
        this.context = context;
        this.symbol = symbol;
        this.layout = layout;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                JSONObject compositeData = null;
                try {
                    // Any fetch or parse error, or a code other than 0, leaves compositeData null,
                    // and the UI task is still posted.
                    String response = AppUtils.fetchUrl(10000, "https://app.stockmonitor.example/api/app/composite/".concat(symbol));
                    JSONObject root = new JSONObject(response);
                    if (root.optInt("code", -1) == 0) {
                        compositeData = root.optJSONObject("data");
                    }
                } catch (Exception e) {
                }
                ActionTask task = new ActionTask(this, compositeData, 4);
                Activity activity = context;
                activity.runOnUiThread(new ActionTask(activity, task, 5));
            }
            default -> {
                Activity activity = context;
                JSONObject chanData;
                // -1: failed without a status, 0: success, otherwise the error's status code
                int statusCode = -1;
                try {
                    String response = AppUtils.fetchUrlOrThrow(15000, activity, "https://app.stockmonitor.example/chan/api/window?symbol=" + symbol + "&lang=en");
                    chanData = new JSONObject(response);
                    statusCode = 0;
                } catch (HttpException e) {
                    statusCode = e.statusCode;
                    chanData = null;
                } catch (Exception e) {
                    chanData = null;
                }
                DeferredUiUpdate task = new DeferredUiUpdate(this, chanData, statusCode);
                activity.runOnUiThread(new ActionTask(activity, task, 5));
            }
        }
    }
}
