/*
 * Signs a user in off the UI thread. doInBackground posts the email and password as JSON to the
 * login endpoint and packs the outcome into a SessionState. onPostExecute, on the UI thread,
 * dismisses the progress dialog and then either saves auth and completes the login in AuthActivity
 * or shows a toast with the error.
 */
package app.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.norteno.monitor.AuthActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class LoginTask extends AsyncTask {
    public final AuthActivity activity;
    public final String email;
    public final String password;
    public final ProgressDialog progressDialog;

    public LoginTask(AuthActivity activity, String email, String password, ProgressDialog progressDialog) {
        this.activity = activity;
        this.email = email;
        this.password = password;
        this.progressDialog = progressDialog;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        SessionState state = new SessionState();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("https://app.stockmonitor.example/app/auth/login")
                    .openConnection();
            // setDoOutput must be set before getOutputStream opens the connection. Both timeouts
            // are 10 s, and the body is written as UTF-8 JSON.
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            JSONObject request = new JSONObject();
            request.put("email", this.email);
            request.put("password", this.password);
            OutputStream os = connection.getOutputStream();
            Charset charset = StandardCharsets.UTF_8;
            os.write(request.toString().getBytes(charset));
            os.close();
            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, because getInputStream
            // throws for them; this lets the server's error JSON reach the failure branch.
            BufferedReader reader = new BufferedReader(new InputStreamReader(status >= 400
                    ? connection.getErrorStream() : connection.getInputStream(), charset));
            StringBuilder response = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                response.append(line);
            }
            reader.close();
            // A body that is not a JSON object throws here and ends in the catch, for example an
            // empty body or an HTML error page.
            JSONObject reply = new JSONObject(response.toString());
            // Only exactly 200 counts as success, so a 201 falls through to the failure branch.
            // getString throws when the reply has no token, which also ends as a failure through
            // the catch.
            if (status == 200) {
                state.signedIn = true;
                state.token = reply.getString("token");
                return state;
            }
            state.signedIn = false;
            // The server's error field is used, or "login_failed" when the reply has none.
            state.error = reply.optString("error", "login_failed");
            return state;
        } catch (Exception exception) {
            Log.e("AppAuth", "login", exception);
            state.signedIn = false;
            // getMessage may return null; that null is what onPostExecute then passes to
            // emailErrorMessage.
            state.error = exception.getMessage();
            return state;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    public final void onPostExecute(Object result) {
        SessionState sessionState = (SessionState) result;
        // The dialog is dismissed before the outcome is checked, so it closes on both success and
        // failure.
        this.progressDialog.dismiss();
        AuthActivity authActivity = this.activity;
        if (sessionState.signedIn) {
            // saveAuth gets the token together with the email address the user typed.
            AppUtils.saveAuth(authActivity, sessionState.token, this.email);
            AuthActivity.completeLogin(authActivity);
            return;
        }
        // The error text goes through AuthActivity.emailErrorMessage before it is formatted into a
        // string resource.
        Toast.makeText(authActivity, authActivity.getString(2131361815, AuthActivity.emailErrorMessage(authActivity, sessionState.error)), Toast.LENGTH_LONG).show();
    }
}
