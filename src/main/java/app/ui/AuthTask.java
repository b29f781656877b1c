/*
 * Runs a sign-in or sign-up request off the main thread and reports the result to AuthActivity.
 * doInBackground returns a SessionState. In mode 0 it comes from AppUtils.phoneAuth; in every
 * other mode it comes from a JSON POST to the register endpoint. onPostExecute runs on the main
 * thread, dismisses the progress dialog, and then either completes the login or shows a localized
 * error toast. The meaning of extra depends on mode: a Context in mode 0 and the password String
 * otherwise.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.norteno.monitor.AuthActivity;
import com.norteno.monitor.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

// Mode 0: phone login, registering the phone when it is not known yet.
// Other modes: e-mail registration with a verification code and a password.
public final class AuthTask extends AsyncTask {
    public final int mode;
    public final AuthActivity activity;
    public final String account;
    public final String credential;
    /**
     * Holds a Context in mode 0 and the password in other modes; the casts below expect exactly
     * those types.
     */
    public final Object extra;
    public final ProgressDialog progressDialog;

    public AuthTask(AuthActivity activity, String account, String credential, Object extra, ProgressDialog dialog, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.account = account;
        this.credential = credential;
        this.extra = extra;
        this.progressDialog = dialog;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        switch (mode) {
            case 0: {
                SessionState data = AppUtils.phoneAuth("/auth/phone/login", account, credential, 200);
                // A login that fails with phone_not_registered is retried once as a registration
                // with the same phone and credential, passing 201 instead of 200; any other
                // failure is returned as is.
                if (!data.signedIn && "phone_not_registered".equals(data.error)) {
                    data = AppUtils.phoneAuth("/auth/phone/register", account, credential, 201);
                }
                if (data.signedIn) {
                    Context context = (Context) extra;
                    AppUtils.saveAuth(context, data.token, data.userName);
                    // Entitlement data of any earlier account is cleared before the new one is
                    // fetched, so nothing from a previous account survives the new sign-in.
                    context.getSharedPreferences("app_entitlement", Context.MODE_PRIVATE).edit().clear().apply();
                    AppUtils.fetchEntitlement(context);
                }
                return data;
            }
            default: {
                String base = "https://app.example/app/auth/register";
                SessionState data = new SessionState();
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(base);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    JSONObject body = new JSONObject();
                    body.put("email", account);
                    body.put("code", credential);
                    body.put("password", (String) extra);
                    OutputStream os = connection.getOutputStream();
                    Charset charset = StandardCharsets.UTF_8;
                    os.write(body.toString().getBytes(charset));
                    os.close();
                    // Writing the body and closing the stream before getResponseCode sends the
                    // request; the code is read once and reused both for the stream choice and for
                    // the success test.
                    int status = connection.getResponseCode();
                    InputStream stream;
                    // Codes of 400 and above carry their body on the error stream; getInputStream
                    // would throw for them instead of returning the error JSON.
                    if (status >= 400) {
                        stream = connection.getErrorStream();
                    } else {
                        stream = connection.getInputStream();
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
                    StringBuilder sb = new StringBuilder();
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        sb.append(line);
                    }
                    reader.close();
                    JSONObject json = new JSONObject(sb.toString());
                    // Only 201 counts as a successful registration; any other code, including 200,
                    // is a failure whose error falls back to register_failed when the body has no
                    // error field. A body that is not JSON, or a 201 without a token, lands in the
                    // catch.
                    if (status == 201) {
                        data.signedIn = true;
                        data.token = json.getString("token");
                    } else {
                        data.signedIn = false;
                        data.error = json.optString("error", "register_failed");
                    }
                } catch (Exception e) {
                    Log.e("AppAuth", "register", e);
                    data.signedIn = false;
                    // The exception message becomes the error code later passed to
                    // emailErrorMessage, and it may be null.
                    data.error = e.getMessage();
                } finally {
                    if (connection != null) connection.disconnect();
                }
                return data;
            }
        }
    }

    @Override
    public final void onPostExecute(Object o) {
        switch (mode) {
            case 0: {
                SessionState data = (SessionState) o;
                progressDialog.dismiss();
                AuthActivity authActivity = activity;
                if (data.signedIn) {
                    // The success toast appears only when rememberMe is set on the result;
                    // completeLogin runs either way.
                    if (data.rememberMe) {
                        Toast.makeText(authActivity, authActivity.getString(R.string.register_success), Toast.LENGTH_LONG).show();
                    }
                    AuthActivity.completeLogin(authActivity);
                    return;
                }
                Toast.makeText(authActivity, AuthActivity.phoneErrorMessage(authActivity, data.error), Toast.LENGTH_LONG).show();
                return;
            }
            default: {
                SessionState data = (SessionState) o;
                progressDialog.dismiss();
                AuthActivity authActivity = activity;
                if (data.signedIn) {
                    // The e-mail account is stored as the user name, since the register response
                    // is read only for its token.
                    AppUtils.saveAuth(authActivity, data.token, account);
                    Toast.makeText(authActivity, R.string.register_success, Toast.LENGTH_LONG).show();
                    AuthActivity.completeLogin(authActivity);
                    return;
                }
                Toast.makeText(authActivity, authActivity.getString(R.string.register_failed, AuthActivity.emailErrorMessage(authActivity, data.error)), Toast.LENGTH_LONG).show();
                return;
            }
        }
    }
}
