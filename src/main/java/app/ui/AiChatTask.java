/*
 * Sends one chat message as a JSON POST on a background thread and shows the reply in
 * AIChatActivity. doInBackground turns 401 and 403 into sentinel strings, turns failures into
 * "Error: ..." text, and sets hasAnswer only for a non-empty answer. onPostExecute then hides the
 * progress bar, clears waitingForReply, and either starts login handling for a sentinel or adds
 * the result as an assistant message.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.norteno.monitor.AIChatActivity;
import com.norteno.monitor.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class AiChatTask extends AsyncTask<Void, Void, String> {
    public final AIChatActivity chatActivity;
    public final String message;
    /**
     * Set in doInBackground and read in onPostExecute. It stays false for the "No response"
     * fallback and for error text.
     */
    public boolean hasAnswer;

    public AiChatTask(AIChatActivity chatActivity, String message) {
        super();
        this.chatActivity = chatActivity;
        this.message = message;
    }

    @Override
    public final String doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://app.example/api/app/ai/chat");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setConnectTimeout(15000);
            // Connecting gives up after 15 s, but reading the reply may take up to 120 s. A
            // timeout ends in the catch and is shown as "Error: ..." text.
            connection.setReadTimeout(120000);
            connection.setDoOutput(true);
            AppUtils.addAuthHeader(chatActivity, connection);
            String body = new JSONObject().put("message", message).toString();
            OutputStream os = connection.getOutputStream();
            os.write(body.getBytes(StandardCharsets.UTF_8));
            os.close();
            // The status is checked before getInputStream, which throws for error statuses. Auth
            // failures therefore become sentinels, while other error codes fall through to the
            // catch.
            if (connection.getResponseCode() == 401) {
                connection.disconnect();
                return "__http_401__";
            } else if (connection.getResponseCode() == 403) {
                connection.disconnect();
                return "__http_403__";
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();
            // A missing data object or answer produces an empty answer, which becomes "No
            // response" with hasAnswer false. Malformed JSON lands in the catch.
            JSONObject response = new JSONObject(sb.toString());
            JSONObject data = response.optJSONObject("data");
            String answer = data != null ? data.optString("answer", "") : "";
            hasAnswer = !answer.isEmpty();
            return hasAnswer ? answer : "No response";
        } catch (Exception e) {
            // Failures are returned as visible chat text rather than thrown, so onPostExecute
            // always runs with a string.
            return "Error: " + e.getMessage();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    public final void onPostExecute(String result) {
        chatActivity.progressBar.setVisibility(View.GONE);
        chatActivity.waitingForReply = false;
        // For 401, handleSessionExpired runs after the expiry message. For 403, the members-only
        // text is shown and login opens.
        if ("__http_401__".equals(result)) {
            chatActivity.addMessage("AI Assistant", chatActivity.getString(R.string.login_expired), false, false);
            AppUtils.handleSessionExpired(chatActivity, true);
        } else if ("__http_403__".equals(result)) {
            chatActivity.addMessage("AI Assistant", chatActivity.getString(R.string.login_members_only), false, false);
            AppUtils.redirectToLogin(chatActivity);
        } else {
            // Passing hasAnswer as the last argument lets the activity tell a real answer apart
            // from fallback or error text.
            chatActivity.addMessage("AI Assistant", result, false, hasAnswer);
        }
    }
}
