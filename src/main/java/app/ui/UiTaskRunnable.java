/*
 * Runs on the main thread to finish work started elsewhere, and the mode decides how the untyped
 * target and payload are cast. Modes 0 and 1 turn a report response into a toast or a session
 * expiry. Mode 2 closes a progress dialog and starts an APK install, mode 3 routes the app's web
 * view, and any other mode ends a scheduler job.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.norteno.monitor.AIChatActivity;
import com.norteno.monitor.DebateActivity;
import com.norteno.monitor.MainActivity;
import com.norteno.monitor.R;

// Main-thread follow-ups: report results (0 chat, 1 debate), update install (2), web routing (3) and job completion.
public final class UiTaskRunnable implements Runnable {
    public final Object target;
    public final Object payload;
    public final int mode;

    public UiTaskRunnable(Object target, Object payload, int mode) {
        this.target = target;
        this.payload = payload;
        this.mode = mode;
    }

    public UiTaskRunnable(MainActivity target, android.app.ProgressDialog payload, java.io.File file) {
        this(target, payload, 2);
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                AIChatActivity aiActivity = (AIChatActivity) target;
                // Skipped when the activity is finishing or destroyed, so no toast or session
                // handling runs against a window that is gone.
                if (!aiActivity.isFinishing() && !aiActivity.isDestroyed()) {
                    ResponseHolder rr = (ResponseHolder) payload;
                    if (rr.status == 401) AppUtils.handleSessionExpired(aiActivity, true);
                    else {
                        // Success needs both HTTP 200 and a body code of 0; a missing code reads
                        // as -1, so a 200 without it still shows the failure toast.
                        boolean ok = rr.status == 200 && rr.data.optInt("code", -1) == 0;
                        android.widget.Toast.makeText(aiActivity, ok ? R.string.feedback_thanks : R.string.feedback_failed, android.widget.Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 1:
                DebateActivity debateActivity = (DebateActivity) target;
                if (!debateActivity.isFinishing() && !debateActivity.isDestroyed()) {
                    ResponseHolder rr = (ResponseHolder) payload;
                    if (rr.status == 401) AppUtils.handleSessionExpired(debateActivity, true);
                    else {
                        boolean ok = rr.status == 200 && rr.data.optInt("code", -1) == 0;
                        android.widget.Toast.makeText(debateActivity, ok ? R.string.feedback_thanks : R.string.feedback_failed, android.widget.Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 2:
                MainActivity act = (MainActivity) target;
                ((ProgressDialog) payload).dismiss();
                // From API 26 an app needs its own permission to install packages; without it the
                // user is sent to the unknown-sources settings for this package and has to start
                // the update again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !act.getPackageManager().canRequestPackageInstalls()) {
                    android.widget.Toast.makeText(act, "Allow install from this source, then tap Update again", android.widget.Toast.LENGTH_LONG).show();
                    act.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + act.getPackageName())));
                } else {
                    Intent iu = new Intent(Intent.ACTION_VIEW);
                    // The read-grant flag lets the installer open the content URI, and NEW_TASK
                    // starts it in its own task.
                    iu.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri apkUri = Uri.parse("content://com.example.apkfileprovider/update.apk");
                    iu.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    act.startActivity(iu);
                }
                break;
            case 3:
                MainActivity m = ((WebBridge) target).activity;
                WebView wv = m.webView;
                // String.valueOf turns a null URL into the text null; routing only happens while
                // the web view shows an app page.
                if (wv != null && MainActivity.isAppUrl(Uri.parse(String.valueOf(wv.getUrl())))) {
                    MainActivity.routeTo(m, (String) payload);
                }
                break;
            default:
                JobInfoSchedulerService js = (JobInfoSchedulerService) target;
                // Passing false tells the scheduler the job needs no reschedule.
                js.jobFinished((android.app.job.JobParameters) payload, false);
                break;
        }
    }
}
