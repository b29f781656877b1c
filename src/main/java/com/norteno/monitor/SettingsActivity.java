/*
 * Builds the settings screen: a theme switch, version text, legal and support links, an update
 * check and an account card, plus an upgrade button and an account-drop option added in code under
 * the support section. Most views are looked up by resource name through idOf and null-checked, so
 * a layout without them still opens. onCreate does the one-time wiring, while onResume redraws the
 * theme background and the account card from the app_auth preferences each time the screen comes
 * back, so a sign-in or sign-out done elsewhere shows up. The back button and onBackPressed both
 * go through returnToMain, and from API 33 a BackNavigationCallback is also registered with the
 * back dispatcher.
 */
package com.norteno.monitor;

import app.ui.AppUtils;
import app.ui.BackCallbackCompat;
import app.ui.BackNavigationCallback;
import app.ui.BaseActivity;
import app.ui.DebateClickListener;
import app.ui.PasswordToggleListener;
import app.ui.SettingsActionClickListener;
import app.ui.SettingsClickListener;
import app.ui.ThemeSwitchListener;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public class SettingsActivity extends BaseActivity {

    public static final int DEFAULT_FLAG = 0;

    public Switch themeSwitch;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getResources().getIdentifier("activity_settings", "layout", getPackageName()));

        Button btnBack = (Button) findViewById(idOf("btnBack"));
        btnBack.setText(R.string.ui_back);
        btnBack.setOnClickListener(new SettingsClickListener(this, 0));

        // The switch is set from the current mode before its listener is attached, so this
        // setChecked call does not fire ThemeSwitchListener during setup.
        themeSwitch = (Switch) findViewById(idOf("switchTheme"));
        themeSwitch.setChecked(AppUtils.isDarkMode(this));
        themeSwitch.setOnCheckedChangeListener(new ThemeSwitchListener(this));

        // Version info from package info
        android.widget.TextView tvVersion = (android.widget.TextView) findViewById(idOf("tvVersion"));
        if (tvVersion != null) {
            // Any failure reading the package info falls back to a fixed text without version
            // numbers.
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                tvVersion.setText("Polaris " + pInfo.versionName + "\nbuild " + pInfo.versionCode + "\n(C) 2026 Polaris");
            } catch (Exception e) {
                tvVersion.setText("Polaris (C) 2026");
            }
        }

        // Legal
        Button btnPrivacy = (Button) findViewById(idOf("btnPrivacyPolicy"));
        if (btnPrivacy != null) btnPrivacy.setOnClickListener(new SettingsClickListener(this, 1));

        Button btnTerms = (Button) findViewById(idOf("btnTermsOfService"));
        if (btnTerms != null) btnTerms.setOnClickListener(new SettingsClickListener(this, 2));

        Button btnSupport = (Button) findViewById(idOf("btnHelpSupport"));
        if (btnSupport != null) btnSupport.setOnClickListener(new SettingsClickListener(this, 3));

        // Update check
        Button btnCheckUpdate = (Button) findViewById(idOf("btnCheckUpdate"));
        // The status view may be null; it is passed as is to DebateClickListener along with
        // selector 8.
        TextView updateStatus = (TextView) findViewById(idOf("tvUpdateStatus"));
        if (btnCheckUpdate != null) {
            btnCheckUpdate.setText(R.string.check_update_btn);
            btnCheckUpdate.setOnClickListener(new DebateClickListener(this, updateStatus, 8));
        }

        // Inject upgrade/upsell into the support section
        Button btnHelp = (Button) findViewById(idOf("btnHelpSupport"));
        LinearLayout supportSection = (btnHelp != null && btnHelp.getParent() instanceof android.view.ViewGroup &&
                ((android.view.ViewGroup)btnHelp.getParent()).getParent() instanceof LinearLayout)
                ? (LinearLayout)((android.view.ViewGroup)btnHelp.getParent()).getParent() : null;
        if (supportSection != null) {
            Button btnUpgrade = new Button(this);
            btnUpgrade.setText("⭐ Upgrade to Pro");
            btnUpgrade.setTextSize(14);
            // pad works out to 32 px for the injected views, and these paddings are raw pixels,
            // not converted through dpToPx.
            int pad = 8 * 4;
            btnUpgrade.setPadding(pad, 24, pad, 24);
            btnUpgrade.setOnClickListener(new SettingsClickListener(this, 4));
            supportSection.addView(btnUpgrade);

            TextView dropLabel = new TextView(this);
            dropLabel.setText(R.string.account_status_label);
            dropLabel.setTextSize(15);
            dropLabel.setTypeface(null, android.graphics.Typeface.BOLD);
            dropLabel.setPadding(pad, 48, pad, 12);
            boolean isDark = AppUtils.isDarkMode(this);
            // The label colour follows the theme at creation time: opaque white when dark, opaque
            // near-black otherwise.
            dropLabel.setTextColor(isDark ? 0xFFFFFFFF : 0xFF111827);
            Button btnDrop = new Button(this);
            btnDrop.setText(R.string.account_drop_account);
            btnDrop.setTextSize(14);
            btnDrop.setPadding(pad, 16, pad, 16);
            btnDrop.setOnClickListener(new SettingsClickListener(this, 5));
            // The views are appended in order at the end of the section: the upgrade button, then
            // the label, then the drop button.
            supportSection.addView(dropLabel);
            supportSection.addView(btnDrop);
        }

        // Bottom nav: mark Settings as active
        AppUtils.applyBottomTabBar(this, "settings");

        // On API 33 and later, a callback is registered with the OnBackInvokedDispatcher; older
        // versions rely on the onBackPressed override below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            android.window.OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
            BackCallbackCompat.registerBackCallback(dispatcher, new BackNavigationCallback(this, 2));
        }
    }

    /**
     * When this screen is the task's root, finishing alone would leave the app, so MainActivity is
     * started first. CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking
     * a new one. finish runs in both cases.
     */
    public final void returnToMain() {
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }

    public void onBackClicked(View v) {
        returnToMain();
    }

    public void onPrivacyPolicyClicked(View v) {
        startActivity(new Intent(this, PrivacyPolicyActivity.class));
    }

    public void onTermsClicked(View v) {
        startActivity(new Intent(this, TermsOfServiceActivity.class));
    }

    public void onSupportClicked(View v) {
        startActivity(new Intent(this, SupportActivity.class));
    }

    @Override
    public final void onBackPressed() {
        returnToMain();
    }

    public final int idOf(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Apply current theme and refresh the account card from login prefs
        AppUtils.applyThemeBackground(this);
        final TextView accountEmail = findViewById(R.id.accountEmail);
        final Button btnAuthAction = findViewById(R.id.btnAuth);
        // Both account-card views are required; if either is missing, the rest of the refresh is
        // skipped, including the email line and the sign-out link, though the theme background has
        // already been applied.
        if (accountEmail == null || btnAuthAction == null) return;

        android.content.SharedPreferences prefs = getSharedPreferences("app_auth", MODE_PRIVATE);
        String emailUsed = prefs.getString("user_email", null);

        // Show email when logged in
        TextView tvLoggedInEmail = (TextView) findViewById(R.id.tvLoggedInEmail);
        // The email line needs a login plus a stored email containing "@", while the sign-out link
        // needs only a login. A logged-in user with no usable stored email therefore sees sign-out
        // but no email line.
        boolean loggedInForCard = AppUtils.isLoggedIn(this) && emailUsed != null && emailUsed.contains("@");
        if (tvLoggedInEmail != null) {
            tvLoggedInEmail.setVisibility(loggedInForCard ? View.VISIBLE : View.GONE);
            // The listener is set to null when the view is hidden, so a gone view keeps no action
            // from an earlier resume.
            tvLoggedInEmail.setOnClickListener(loggedInForCard ? new SettingsActionClickListener(this, 0) : null);
        }

        // Sign Out link — only visible when logged in
        TextView tvSignOut = (TextView) findViewById(R.id.tvSignOut);
        if (tvSignOut != null) {
            boolean loggedInLink = AppUtils.isLoggedIn(this);
            tvSignOut.setVisibility(loggedInLink ? View.VISIBLE : View.GONE);
            tvSignOut.setOnClickListener(loggedInLink ? new SettingsActionClickListener(this, 2) : null);
        }

        if (AppUtils.isLoggedIn(this)) {
            // A null or empty stored email shows a dash. The button becomes a manage action with
            // selector 1, and signed-out users get the no-account text and a sign-in action with
            // selector 3.
            String emailDisplay = emailUsed != null && !emailUsed.isEmpty() ? emailUsed : "—";
            accountEmail.setText(emailDisplay);
            btnAuthAction.setText(R.string.account_manage);
            btnAuthAction.setOnClickListener(new SettingsActionClickListener(this, 1));
        } else {
            accountEmail.setText(R.string.account_no_account);
            btnAuthAction.setText(R.string.account_sign_in);
            btnAuthAction.setOnClickListener(new SettingsActionClickListener(this, 3));
        }
    }

    /**
     * Appends a label and a row holding a single-line input and an eye icon to layout, and returns
     * the input for the caller to read. A hintRes of 0 means no hint. The input takes all spare
     * width through width 0 and weight 1, and the icon gets a fixed 48 by 44 dp touch area.
     */
    public final EditText addInputRow(android.widget.LinearLayout layout, int labelRes, int hintRes) {
        android.widget.TextView label = new android.widget.TextView(this);
        label.setText(labelRes); label.setTextSize(12); label.setPadding(0, dpToPx(10), 0, dpToPx(2));
        layout.addView(label);
        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The password variation masks the text and would otherwise switch the field to a
        // monospace typeface, so the default typeface is set back after the input type.
        input.setTypeface(android.graphics.Typeface.DEFAULT);
        if (hintRes != 0) input.setHint(hintRes);
        row.addView(input, new android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        android.widget.ImageView eye = new android.widget.ImageView(this);
        eye.setImageResource(R.drawable.ic_visibility);
        eye.setContentDescription(getString(R.string.account_show_hide_password));
        eye.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
        // A one-element array acts as a mutable visibility flag shared with
        // PasswordToggleListener. It starts as hidden, and each row gets its own.
        final boolean[] shown = {false};
        eye.setOnClickListener(new PasswordToggleListener(this, shown, input, eye));
        row.addView(eye, new android.widget.LinearLayout.LayoutParams(dpToPx(48), dpToPx(44)));
        layout.addView(row);
        return input;
    }

    /**
     * Converts density-independent pixels to pixels and rounds to the nearest integer; for
     * example, at density 2.75, 10 dp is 27.5 and rounds to 28.
     */
    public final int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
