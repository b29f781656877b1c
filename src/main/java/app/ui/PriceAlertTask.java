/*
 * Creates a price alert for one stock. doInBackground posts the code, price and direction as JSON
 * to the alerts endpoint with the user's auth header, and returns the HTTP status, or -1 on any
 * exception. onPostExecute reacts on the UI thread. A 401 goes to AppUtils.handleSessionExpired;
 * otherwise a toast reports the result. After a 200 on Android 13 or later, it asks for the
 * notification permission when that is not yet granted, showing a rationale dialog first when the
 * system says one is due.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.norteno.monitor.StockDetailActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class PriceAlertTask extends AsyncTask {
    public final StockDetailActivity activity;
    public final String code;
    public final double price;
    public final String direction;

    public PriceAlertTask(StockDetailActivity activity, String code, double price, String direction) {
        this.activity = activity;
        this.code = code;
        this.price = price;
        this.direction = direction;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("https://app.stockmonitor.example/api/app/alerts")
                    .openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // Headers, including the auth header, must be set before getOutputStream opens the
            // connection, so this order cannot change.
            AppUtils.addAuthHeader(this.activity, connection);
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            JSONObject body = new JSONObject();
            body.put("code", this.code);
            body.put("price", this.price);
            body.put("direction", this.direction);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(body.toString().getBytes("UTF-8"));
            outputStream.close();
            // Only the status code is read and returned; the response body is never consumed.
            return connection.getResponseCode();
        } catch (Exception exception) {
            exception.printStackTrace();
            return -1;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    public final void onPostExecute(Object result) {
        int status = (Integer) result;
        StockDetailActivity stockDetailActivity = this.activity;
        // A 401 ends here with no toast, leaving the expired session to handleSessionExpired.
        if (status == 401) {
            AppUtils.handleSessionExpired(stockDetailActivity, true);
            return;
        }
        // Any status other than 200, including -1 from the catch, shows the failure text.
        Toast.makeText(stockDetailActivity, status == 200 ? "Price alert set for " + this.code : "Failed to set alert", Toast.LENGTH_SHORT).show();
        // The permission flow runs only after a 200, only on API 33 or higher where
        // POST_NOTIFICATIONS is a runtime permission, and only while it is not granted.
        if (status == 200 && stockDetailActivity != null && !stockDetailActivity.isFinishing() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && stockDetailActivity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a dialog comes first: its positive button uses
            // PermissionDialogClickListener variant 1, and its negative button only closes it.
            // Otherwise the system prompt is requested directly with request code 1001.
            if (stockDetailActivity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")) {
                new AlertDialog.Builder(stockDetailActivity).setTitle(2131362032).setMessage(2131362030)
                        .setPositiveButton(2131362029, new PermissionDialogClickListener(stockDetailActivity, 1))
                        .setNegativeButton(2131362031, null).show();
                return;
            }
            stockDetailActivity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1001);
        }
    }
}
