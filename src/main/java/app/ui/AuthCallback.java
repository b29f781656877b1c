/*
 * Receives the result of a script run in the page and uses it to keep the stored sign-in in step
 * with the page. A new non-empty token is saved, and a MainTask with mode 1 then starts on a fresh
 * thread. When no token comes back, the onDone task runs instead. Without onDone, once the token
 * has been synced, the saved sign-in is cleared and AuthActivity takes over.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.webkit.ValueCallback;

import com.norteno.monitor.AuthActivity;
import com.norteno.monitor.MainActivity;

import org.json.JSONArray;
import org.json.JSONTokener;

public final class AuthCallback implements ValueCallback {
    public final MainActivity activity;
    public final MainTask onDone;

    public AuthCallback(MainActivity activity, MainTask onDone) {
        this.activity = activity;
        this.onDone = onDone;
    }

    @Override
    public final void onReceiveValue(Object o) {
        String result = (String) o;

        MainActivity activity = this.activity;
        String token;
        String email;
        try {
            // The script result is a JSON-encoded string holding a [token, email] array.
            JSONArray values = new JSONArray(new JSONTokener(result).nextValue().toString());
            email = null;
            if (values.isNull(0)) {
                token = null;
            } else {
                token = values.optString(0, null);
            }
            if (!values.isNull(1)) {
                email = values.optString(1, null);
            }
        } catch (Exception e) {
            return;
        }
        String current = AppUtils.getAuthToken(activity);
        if (token != null && !token.isEmpty()) {
            // An unchanged token stops here, so the same login is not saved and synced a second
            // time.
            if (token.equals(current)) {
                return;
            }
            AppUtils.saveAuth(activity, token, email);
            activity.lastToken = token;
            new Thread(new MainTask(activity, 1)).start();
            return;
        }
        boolean synced = activity.tokenSynced;
        MainTask done = this.onDone;
        if (synced || done != null) {
            if (done != null) {
                done.run();
                return;
            }
            if (activity.isFinishing()) return;
            activity.getSharedPreferences("app_auth", Context.MODE_PRIVATE).edit().clear().apply();
            Intent intent = new Intent(activity, AuthActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
