/*
 * Runs one of four jobs for MainActivity, picked by the action code given at construction. Code 0
 * wipes the app_auth preferences and restarts at AuthActivity. Codes 1 and any unlisted value
 * refresh the entitlement, using the application context or the activity respectively. Code 2
 * checks a remote version endpoint and shows its dialog through runOnUiThread, since it may be
 * running on another thread.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norteno.monitor.AuthActivity;
import com.norteno.monitor.MainActivity;

import org.json.JSONObject;

public final class MainTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public MainTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
    @Override
    public void run() {
        switch (action) {
            case 0: {
                // Clears stored auth and returns to the sign-in screen
                // Skipped once the activity is finishing, so a repeated sign-out does not launch a
                // second AuthActivity.
                if (!activity.isFinishing()) {
                    // apply() persists in the background, but the in-memory preferences are
                    // cleared before AuthActivity starts.
                    activity.getSharedPreferences("app_auth", Context.MODE_PRIVATE).edit().clear().apply();
                    activity.startActivity(new Intent(activity, AuthActivity.class));
                    activity.finish();
                }
                break;
            }
            case 1: {
                // Refresh entitlement with the application context
                AppUtils.fetchEntitlement(activity.getApplicationContext());
                break;
            }
            case 2: {
                // Checks the server for a newer version
                try {
                    String body = AppUtils.fetchUrl(5000, "https://app.example/api/app/version");
                    JSONObject json = new JSONObject(body);
                    int code = json.optInt("code");
                    // Only a response with code 0 is examined. Any other code, a missing data
                    // object, or an exception while fetching or parsing ends the check with no
                    // dialog.
                    if (code == 0) {
                        JSONObject data = json.getJSONObject("data");
                        int remoteCode = data.optInt("versionCode", 0);
                        int localCode = activity.getPackageManager()
                                .getPackageInfo(activity.getPackageName(), 0).versionCode;
                        // An update is offered only when the remote versionCode is strictly
                        // greater, for example remote 42 against installed 41. A missing
                        // versionCode reads as 0 and never qualifies.
                        if (remoteCode > localCode) {
                            final String url = data.optString("url", "");
                            final String note = data.optString("note", "");
                            final String version = data.optString("version", "");
                            SharedPreferences updatePrefs = activity.getSharedPreferences("update_prefs", Context.MODE_PRIVATE);
                            int lastNotified = updatePrefs.getInt("last_notified_version", 0);

                            // Skip a version the user was already told about
                            if (remoteCode == lastNotified) {
                                // break leaves the switch and skips the dialog.
                                // last_notified_version reads as 0 when it was never stored.
                                break;
                            }

                            activity.runOnUiThread(new VersionUpdateDialogRunnable(activity, version, note, url, updatePrefs, remoteCode));
                        }
                    }
                } catch (Exception e) {
                    // Silent fail
                }
                break;
            }
            default: {
                // Refresh entitlement with the activity context
                AppUtils.fetchEntitlement(activity);
                break;
            }
        }
    }
}
