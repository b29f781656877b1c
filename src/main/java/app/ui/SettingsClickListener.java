/*
 * Routes clicks on settings items by the mode fixed at construction. Modes 0 to 3 pass the clicked
 * view to the activity's own handlers, mode 4 opens the subscription screen, and any other value
 * opens the support page with a view intent.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.norteno.monitor.R;
import com.norteno.monitor.SettingsActivity;
import com.norteno.monitor.SubscribeActivity;

public final class SettingsClickListener implements View.OnClickListener {
  public final SettingsActivity activity;
  public final int mode;
  public SettingsClickListener(SettingsActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    switch (this.mode) {
      case 0:
        this.activity.onBackClicked(view);
        return;
      case 1:
        this.activity.onPrivacyPolicyClicked(view);
        return;
      case 2:
        this.activity.onTermsClicked(view);
        return;
      case 3:
        this.activity.onSupportClicked(view);
        return;
      case 4:
        Context context = this.activity;
        context.startActivity(new Intent(context, SubscribeActivity.class));
        return;
      default:
        Context host = this.activity;
        // When no app can handle the view intent, startActivity throws, and a short toast is shown
        // instead of crashing.
        try {
          Uri uri = Uri.parse("https://app.stockwatch.example/support/");
          host.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignored) {
          Toast.makeText(host, R.string.settings_help_import_error, Toast.LENGTH_SHORT).show();
        }
    }
  }
}
