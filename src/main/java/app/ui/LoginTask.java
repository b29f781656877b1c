/*
 * Signs a user in off the UI thread. doInBackground posts the email and password as JSON to the
 * login endpoint and packs the outcome into a SessionState. onPostExecute, on the UI thread,
 * dismisses the progress dialog and then either saves auth and completes the login in AuthActivity
 * or shows a toast with the error. On success, the token from the reply travels in
 * SessionState.email; on failure, the error text travels in SessionState.token.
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

    public LoginTask(AuthActivity paramAuthActivity, String paramString1, String paramString2, ProgressDialog paramProgressDialog) {
        this.activity = paramAuthActivity;
        this.email = paramString1;
        this.password = paramString2;
        this.progressDialog = paramProgressDialog;
    }

    @Override
    public final Object doInBackground(Object[] paramArrayOfObject) {
        String str1 = this.email;
        String str2 = this.password;
        SessionState sessionState1 = new SessionState();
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
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("email", str1);
            jSONObject.put("password", str2);
            OutputStream outputStream1 = connection.getOutputStream();
            String body = jSONObject.toString();
            Charset charset = StandardCharsets.UTF_8;
            outputStream1.write(body.getBytes(charset));
            outputStream1.close();
            int i = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, because getInputStream
            // throws for them; this lets the server's error JSON reach the failure branch.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(i >= 400
                    ? connection.getErrorStream() : connection.getInputStream(), charset));
            StringBuilder stringBuilder = new StringBuilder();
            while (true) {
                String str = bufferedReader.readLine();
                if (str == null) {
                    break;
                }
                stringBuilder.append(str);
            }
            bufferedReader.close();
            // A body that is not a JSON object throws here and ends in the catch, for example an
            // empty body or an HTML error page.
            JSONObject jSONObject1 = new JSONObject(stringBuilder.toString());
            // Only exactly 200 counts as success, so a 201 falls through to the failure branch.
            // getString throws when the reply has no token, which also ends as a failure through
            // the catch.
            if (i == 200) {
                sessionState1.signedIn = true;
                sessionState1.email = jSONObject1.getString("token");
                return sessionState1;
            }
            sessionState1.signedIn = false;
            // The server's error field is used, or "login_failed" when the reply has none.
            sessionState1.token = jSONObject1.optString("error", "login_failed");
            return sessionState1;
        } catch (Exception exception) {
            Log.e("AppAuth", "login", exception);
            sessionState1.signedIn = false;
            // getMessage may return null; that null is what onPostExecute then passes to
            // emailErrorMessage.
            sessionState1.token = exception.getMessage();
            return sessionState1;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    public final void onPostExecute(Object paramObject) {
        SessionState sessionState = (SessionState) paramObject;
        // The dialog is dismissed before the outcome is checked, so it closes on both success and
        // failure.
        this.progressDialog.dismiss();
        boolean signedIn = sessionState.signedIn;
        AuthActivity authActivity = this.activity;
        if (signedIn) {
            // saveAuth gets the token held in sessionState.email together with the email address
            // the user typed.
            AppUtils.saveAuth(authActivity, sessionState.email, this.email);
            AuthActivity.completeLogin(authActivity);
            return;
        }
        // Toast length 1 is LENGTH_LONG. The error text goes through
        // AuthActivity.emailErrorMessage before it is formatted into a string resource.
        Toast.makeText(authActivity, authActivity.getString(2131361815, AuthActivity.emailErrorMessage(authActivity, sessionState.token)), Toast.LENGTH_LONG).show();
    }
}
