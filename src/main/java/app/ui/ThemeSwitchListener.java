/*
 * Saves the dark mode choice when the switch flips, confirms it with a short toast and recreates
 * the activity so the new theme takes effect.
 */
package app.ui;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.norteno.monitor.R;
import com.norteno.monitor.SettingsActivity;

public final class ThemeSwitchListener implements CompoundButton.OnCheckedChangeListener {
  public final SettingsActivity activity;
  public ThemeSwitchListener(SettingsActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
    // apply updates the in-memory preferences at once, so the recreated activity reads the new
    // value.
    activity.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE)
      .edit().putBoolean("dark_mode", isChecked)
      .apply();
    Toast.makeText(activity,
      isChecked ? R.string.settings_theme_switch_dark : R.string.settings_theme_switch_light, Toast.LENGTH_SHORT
      ).show();
    activity.recreate();
  }
}
