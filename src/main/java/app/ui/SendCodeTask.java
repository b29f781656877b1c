/*
 * Sends the request in doInBackground and packs the outcome into a ToggleState. enabled means
 * success, label holds an error code or exception message, and count holds the retry-after wait on
 * the phone path only. onPostExecute then shows a toast and either starts a countdown on the send
 * button or re-enables it. The phone path goes through AppUtils.postAppRequest, while the e-mail
 * path opens its own connection.
 */
package app.ui;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.norteno.monitor.AuthActivity;
import com.norteno.monitor.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Requests a verification code: kind 0 by phone, any other kind by e-mail.
 */
public final class SendCodeTask extends AsyncTask<Void,Void,ToggleState> {
    public final int kind;
    public final AuthActivity host;
    /**
     * For kind 0 this holds the phone number, posted as "phone" and shown in the success toast.
     */
    public final String recipient;

    public SendCodeTask(AuthActivity host, String recipient, int kind) {
        this.kind = kind;
        this.host = host;
        this.recipient = recipient;
    }

    @Override
    protected ToggleState doInBackground(Void... v) {
        switch (kind) {
            case 0: {
                ToggleState result = new ToggleState();
                try {
                    // A one-element array through which postAppRequest passes back the HTTP
                    // status.
                    int[] statusOut = new int[1];
                    JSONObject resp = AppUtils.postAppRequest("/auth/phone/code",
                            new JSONObject().put("phone", recipient), statusOut, null);
                    boolean ok = statusOut[0] == 200;
                    result.enabled = ok;
                    if (!ok) {
                        String error = resp.optString("error", "send_code_failed");
                        result.label = error;
                        // A missing retry_after yields 0, which later means no countdown, so the
                        // button is re-enabled at once.
                        result.count = resp.optInt("retry_after", 0);
                    }
                } catch (Exception e) {
                    Log.e("AppAuth", "sendPhoneCode", e);
                    result.enabled = false;
                    result.label = e.getMessage();
                }
                return result;
            }
            default: {
                ToggleState result = new ToggleState();
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL("https://app.stockapp.example/app/auth/send_code")
                            .openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    JSONObject body = new JSONObject();
                    body.put("email", recipient);
                    OutputStream outputStream = connection.getOutputStream();
                    Charset charset = StandardCharsets.UTF_8;
                    outputStream.write(body.toString().getBytes(charset));
                    outputStream.close();
                    int responseCode = connection.getResponseCode();
                    // For status 400 or above the body is read from the error stream, since the
                    // input stream would throw for those codes.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(responseCode >= 400
                            ? connection.getErrorStream() : connection.getInputStream(), charset));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();
                    // A body that is not JSON throws here and ends in the catch below, with the
                    // parse message as the label.
                    JSONObject resp = new JSONObject(builder.toString());
                    // Only exactly 200 counts as success; for example, 201 is treated as a
                    // failure.
                    if (responseCode == 200) {
                        result.enabled = true;
                        return result;
                    }
                    result.enabled = false;
                    result.label = resp.optString("error", "send_code_failed");
                    return result;
                } catch (Exception e) {
                    Log.e("AppAuth", "sendCode", e);
                    result.enabled = false;
                    result.label = e.getMessage();
                } finally {
                    if (connection != null) connection.disconnect();
                }
                return result;
            }
        }
    }

    @Override
    protected void onPostExecute(ToggleState result) {
        switch (kind) {
            case 0:
                if (result.enabled) {
                    Toast.makeText(host, host.getString(R.string.auth_code_sent, recipient), Toast.LENGTH_LONG).show();
                    // Passes 60, the same kind of value as the server's retry_after used below,
                    // whereas the e-mail branch passes 60000L.
                    host.startPhoneCountdown(60);
                } else {
                    String msg = AuthActivity.phoneErrorMessage(host, result.label);
                    Toast.makeText(host, msg, Toast.LENGTH_LONG).show();
                    // A positive retry_after keeps the button locked for that wait; otherwise it
                    // is restored immediately.
                    if (result.count > 0) {
                        host.startPhoneCountdown(result.count);
                    } else {
                        host.sendPhoneCodeButton.setEnabled(true);
                        host.sendPhoneCodeButton.setText(host.getString(R.string.auth_send_code));
                    }
                }
                return;
            default:
                if (result.enabled) {
                    Toast.makeText(host, host.getString(R.string.auth_code_sent, recipient), Toast.LENGTH_LONG).show();
                    host.startCodeCountdown(60000L);
                } else {
                    String msg = host.getString(R.string.auth_send_code_failed, AuthActivity.emailErrorMessage(host, result.label));
                    Toast.makeText(host, msg, Toast.LENGTH_LONG).show();
                    // On the e-mail path a failure always re-enables the button, because no
                    // retry_after is read there.
                    host.sendCodeButton.setEnabled(true);
                    host.sendCodeButton.setText(R.string.auth_send_email_code);
                }
                return;
        }
    }
}
