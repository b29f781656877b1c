/*
 * Builds a login and registration screen entirely in code, offering an email form (address,
 * password and, when registering, a verification code) and a phone form (dialing code, number and
 * a six-digit code). Two int fields drive the screen: mode (0 login, 1 register) and method (0
 * email, 1 phone); switchTab and updateTexts re-sync visibility and labels whenever either
 * changes. Typed text, the dialing code and the resend deadlines are saved both to the
 * instance-state Bundle and to the "auth_draft" preferences. restoreDraft is the single restore
 * path for both and restarts any running countdown. completeLogin sets loggedIn and wipes the
 * draft, so the onPause that follows saves nothing.
 */
package com.norteno.monitor;

import app.ui.AppUtils;
import app.ui.AuthClickListener;
import app.ui.AuthTabClickListener;
import app.ui.BackCallbackCompat;
import app.ui.BackNavigationCallback;
import app.ui.BaseActivity;
import app.ui.LocaleHelper;
import app.ui.ResendCountdownTimer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Fields are public, and click listeners, the back callback and the countdown timers are all
 * handed this activity instance.
 */
public class AuthActivity extends BaseActivity {

    public static final int DEFAULT_FLAG = 0;

    /**
     * Only 0 or 1 is kept: restoreDraft turns any other stored value into 0, and handleBack drops
     * 1 back to 0 while the email method is active.
     */
    public int mode = 0;
    public boolean isLoading = false;

    public EditText emailInput;
    public EditText passwordInput;
    public EditText codeInput;
    public ImageView passwordToggle;
    public Button submitButton;
    public Button switchModeButton;
    public TextView titleView;
    public TextView subtitleView;
    public LinearLayout codeRow;
    public Button sendCodeButton;
    public TextView phoneTab;
    public TextView emailTab;
    public LinearLayout emailForm;
    public LinearLayout phoneForm;
    public Button countryCodeButton;
    public EditText phoneInput;
    public EditText phoneCodeInput;
    public ImageView phoneCodeIcon;
    public Button sendPhoneCodeButton;
    /**
     * 0 shows the email form, 1 the phone form; switchTab is where it changes, and restoreDraft
     * coerces it the same way as mode.
     */
    public int method = 0;

    /**
     * Each timer is cancelled before a replacement is started and again in onDestroy, so at most
     * one of each kind runs.
     */
    public CountDownTimer codeTimer;
    public CountDownTimer phoneTimer;
    public boolean isDirty = false;
    /**
     * Held as bare digits without "+"; the "+" is added only for display and in buildPhoneNumber.
     */
    public String countryCode;
    {
        // Default dialing code from the locale's country; "86" if none of the first 21 rows match
        String lang = LocaleHelper.locale.getCountry();
        // Runs at construction, before onCreate, so LocaleHelper.locale must already be set and
        // the table must have at least 21 rows. Each row's second cell is a comma-separated list;
        // with a row {"X", "AA,BB"} and locale country "BB", phone becomes "X". The labelled break
        // leaves both loops, so the first matching row wins.
        String[][] codes = AppUtils.countryCodes;
        String phone = "86";
        search:
        for (int row = 0; row < 21; row++) {
            for (String c : codes[row][1].split(",")) {
                if (c.equals(lang)) { phone = codes[row][0]; break search; }
            }
        }
        countryCode = phone;
    }

    /**
     * Absolute wall-clock times in milliseconds; 0 means no cooldown. onPause and restoreDraft
     * compare them with System.currentTimeMillis(), so they stay valid across process death.
     */
    public long codeDeadline = 0;
    public long phoneDeadline = 0;
    /**
     * Set only by completeLogin; while true, onPause writes an empty draft instead of saving
     * fields.
     */
    public boolean loggedIn = false;

    @Override
    public final void onBackPressed() {
        handleBack();
    }

    /**
     * A register screen in email mode steps back to login instead of leaving. Otherwise the
     * activity finishes when something lies beneath it in the task; as task root it moves the task
     * to the background, so the screen is not destroyed.
     */
    public final void handleBack() {
        if (mode == 1 && method == 0) {
            mode = 0;
            updateTexts();
            return;
        }
        if (!isTaskRoot()) {
            finish();
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Converts dp to pixels and rounds; at density 2.75, dp(64) = round(176.0) = 176 px. Literal
     * sizes elsewhere in onCreate are raw pixels.
     */
    public final int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * Strips every non-digit first, so "(555) 123-45" becomes "55512345". For "86" the digits must
     * be exactly 11 and start with 1 followed by 3–9; any other code accepts 5 to 14 digits. On
     * failure it returns null, which callers must check before use.
     */
    public final String buildPhoneNumber() {
        // The input is already capped at 20 characters by its filter, so this stripped string is
        // at most 20 digits.
        String rawPhone = phoneInput.getText().toString().replaceAll("[^0-9]", "");
        boolean valid;
        if ("86".equals(countryCode)) {
            valid = rawPhone.matches("1[3-9]\\d{9}");
        } else {
            valid = rawPhone.length() >= 5 && rawPhone.length() <= 14;
        }
        if (!valid) return null;
        return "+" + countryCode + rawPhone;
    }

    /**
     * Same grey 13sp style as the labels built inline in onCreate; used for the phone form's
     * labels.
     */
    public final TextView createLabel(String text) {
        TextView lbl = new TextView(this);
        lbl.setText(text); lbl.setTextSize(13);
        lbl.setTextColor(Color.parseColor("#9CA3AF"));
        return lbl;
    }
    public final void updateCountryCode() {
        // Must run after countryCodeButton exists; onCreate calls it once the phone row is built,
        // and restoreDraft calls it after accepting a saved code.
        countryCodeButton.setText("+" + countryCode + " ▾");
    }

    /**
     * The login/register switch button is hidden on the phone tab because that tab has one
     * combined flow. updateTexts runs last because it reads the method just stored.
     */
    public final void switchTab(int newMethod) {
        method = newMethod;
        boolean usePhone = (method == 1);
        emailForm.setVisibility(usePhone ? View.GONE : View.VISIBLE);
        phoneForm.setVisibility(usePhone ? View.VISIBLE : View.GONE);
        switchModeButton.setVisibility(usePhone ? View.GONE : View.VISIBLE);
        styleTab(emailTab, !usePhone);
        styleTab(phoneTab, usePhone);
        updateTexts();
    }

    public final void styleTab(TextView tab, boolean active) {
        // The inactive background follows dark mode; the active tab always uses the accent blue
        // with white bold text.
        int bg = Color.parseColor(AppUtils.isDarkMode(this) ? "#252836" : "#F3F4F6");
        tab.setBackgroundColor(active ? Color.parseColor("#4F8EF7") : bg);
        tab.setTextColor(active ? Color.WHITE : Color.parseColor("#9CA3AF"));
        tab.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Every view field is assigned here before the draft restore and switchTab at the end,
        // which dereference them; moving those calls earlier would hit null fields.
        super.onCreate(savedInstanceState);

        // Theme colors
        int bgColor = Color.parseColor(AppUtils.isDarkMode(this) ? "#0F1117" : "#F5F7FA");
        int cardBg = AppUtils.isDarkMode(this) ? Color.parseColor("#1A1D27") : Color.WHITE;
        int textPrimary = AppUtils.isDarkMode(this) ? Color.WHITE : Color.parseColor("#111827");
        int accent = Color.parseColor("#4F8EF7");

        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(bgColor);
        scrollView.setFillViewport(true);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        // Padding values are pixels, not dp, so they render smaller on dense screens.
        container.setPadding(48, 80, 48, 48);

        // ── Continue without login (top) ──
        TextView backBtn = new TextView(this);
        backBtn.setText(R.string.continue_without_login);
        backBtn.setTextSize(14);
        backBtn.setTextColor(Color.parseColor("#D4A937")); // gold
        backBtn.setPadding(24, 12, 24, 12);
        // Each AuthClickListener gets this activity plus a distinct integer; the same class with
        // another integer serves the other buttons below.
        backBtn.setOnClickListener(new AuthClickListener(this, 3));
        LinearLayout.LayoutParams bkParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bkParams.bottomMargin = 12;
        container.addView(backBtn, bkParams);

        // ── App Branding ──
        ImageView logoView = new ImageView(this);
        logoView.setImageResource(R.drawable.ic_logo);
        logoView.setContentDescription("NorthStar");
        int logoSize = dp(64);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(logoSize, logoSize);
        logoParams.gravity = Gravity.CENTER_HORIZONTAL;
        logoParams.bottomMargin = dp(10);
        container.addView(logoView, logoParams);

        TextView appTitle = new TextView(this);
        appTitle.setText("NorthStar");
        appTitle.setTextSize(28);
        appTitle.setTypeface(null, Typeface.BOLD);
        appTitle.setTextColor(accent);
        appTitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.bottomMargin = 8;
        container.addView(appTitle, titleParams);

        subtitleView = new TextView(this);
        subtitleView.setText(R.string.monitor_subtitle);
        subtitleView.setTextSize(13);
        subtitleView.setTextColor(Color.parseColor("#9CA3AF"));
        subtitleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subParams.bottomMargin = 40;
        container.addView(subtitleView, subParams);

        // ── Form Card ──
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(cardBg);
        card.setPadding(40, 40, 40, 40);

        titleView = new TextView(this);
        titleView.setTextSize(20);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextColor(textPrimary);
        titleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvParams.bottomMargin = 24;
        card.addView(titleView, tvParams);

        // Method tabs: Email / Phone
        LinearLayout tabRow = new LinearLayout(this);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        String emailTabLabel = getString(R.string.tab_email);
        emailTab = new TextView(this); emailTab.setText(emailTabLabel); emailTab.setGravity(Gravity.CENTER); emailTab.setTextSize(14);
        // A second listener class whose integer matches the method value the tab stands for.
        emailTab.setOnClickListener(new AuthTabClickListener(this, 0));
        String phoneTabLabel = getString(R.string.tab_phone);
        phoneTab = new TextView(this); phoneTab.setText(phoneTabLabel); phoneTab.setGravity(Gravity.CENTER); phoneTab.setTextSize(14);
        phoneTab.setOnClickListener(new AuthTabClickListener(this, 1));
        // Width 0 with weight 1 on both tabs splits the row into equal halves.
        tabRow.addView(emailTab, new LinearLayout.LayoutParams(0, dp(40), 1));
        tabRow.addView(phoneTab, new LinearLayout.LayoutParams(0, dp(40), 1));
        LinearLayout.LayoutParams tr = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); tr.bottomMargin = 24;
        card.addView(tabRow, tr);

        // ── Email form ──
        emailForm = new LinearLayout(this);
        emailForm.setOrientation(LinearLayout.VERTICAL);
        // Label
        TextView emailLabel = new TextView(this); emailLabel.setText(R.string.label_email); emailLabel.setTextSize(13); emailLabel.setTextColor(Color.parseColor("#9CA3AF"));
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); elp.bottomMargin = 4;
        emailForm.addView(emailLabel, elp);

        emailInput = new EditText(this);
        emailInput.setHint(R.string.hint_email);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setTextColor(textPrimary); emailInput.setHintTextColor(Color.parseColor("#6B7280"));
        emailInput.setBackgroundColor(AppUtils.isDarkMode(this) ? Color.parseColor("#252836") : Color.parseColor("#F3F4F6"));
        emailInput.setPadding(24, 20, 24, 20); emailInput.setTextSize(15);
        LinearLayout.LayoutParams eip = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); eip.bottomMargin = 16;
        emailForm.addView(emailInput, eip);

        // Verification code
        codeRow = new LinearLayout(this);
        codeRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams crp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); crp.bottomMargin = 16;

        codeInput = new EditText(this);
        codeInput.setHint(R.string.hint_code);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setTextColor(textPrimary); codeInput.setHintTextColor(Color.parseColor("#6B7280"));
        codeInput.setBackgroundColor(AppUtils.isDarkMode(this) ? Color.parseColor("#252836") : Color.parseColor("#F3F4F6"));
        codeInput.setPadding(24, 20, 24, 20); codeInput.setTextSize(15);
        // Width 0 with weight 1 lets the code field take whatever width the send button leaves.
        LinearLayout.LayoutParams cip = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        cip.rightMargin = 8;
        codeRow.addView(codeInput, cip);

        sendCodeButton = new Button(this);
        sendCodeButton.setText(R.string.send_code);
        sendCodeButton.setBackgroundColor(accent);
        sendCodeButton.setTextColor(Color.WHITE);
        sendCodeButton.setTextSize(12);
        sendCodeButton.setPadding(16, 0, 16, 0);
        LinearLayout.LayoutParams scbp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        codeRow.addView(sendCodeButton, scbp);
        sendCodeButton.setOnClickListener(new AuthClickListener(this, 4));
        emailForm.addView(codeRow, crp);

        // Code rate limit hint
        TextView codeHint = new TextView(this);
        codeHint.setText(R.string.code_rate_limit_hint);
        codeHint.setTextSize(12); codeHint.setTextColor(Color.parseColor("#9CA3AF"));
        LinearLayout.LayoutParams chp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); chp.bottomMargin = 12;
        emailForm.addView(codeHint, chp);

        // Password
        TextView pwdLabel = new TextView(this); pwdLabel.setText(R.string.label_password); pwdLabel.setTextSize(13); pwdLabel.setTextColor(Color.parseColor("#9CA3AF"));
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); plp.bottomMargin = 4;
        emailForm.addView(pwdLabel, plp);

        int inputBg = AppUtils.isDarkMode(this) ? Color.parseColor("#252836") : Color.parseColor("#F3F4F6");
        LinearLayout pwdRow = new LinearLayout(this);
        pwdRow.setOrientation(LinearLayout.HORIZONTAL);
        pwdRow.setGravity(Gravity.CENTER_VERTICAL);
        pwdRow.setBackgroundColor(inputBg);
        passwordInput = new EditText(this);
        passwordInput.setHint(R.string.hint_password);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setTextColor(textPrimary); passwordInput.setHintTextColor(Color.parseColor("#6B7280"));
        passwordInput.setBackgroundColor(inputBg);
        passwordInput.setPadding(24, 20, 24, 20); passwordInput.setTextSize(15);
        pwdRow.addView(passwordInput, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        passwordToggle = new ImageView(this);
        // Starts hidden-text style, matching the password input type; the "show" description
        // describes what a tap offers.
        passwordToggle.setImageResource(R.drawable.ic_visibility_off);
        passwordToggle.setContentDescription(getString(R.string.password_toggle_show));
        passwordToggle.setPadding(dp(12), dp(10), dp(12), dp(10));
        passwordToggle.setOnClickListener(new AuthClickListener(this, 5));
        pwdRow.addView(passwordToggle, new LinearLayout.LayoutParams(dp(48), dp(44)));
        LinearLayout.LayoutParams epp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); epp.bottomMargin = 24;
        emailForm.addView(pwdRow, epp);

        // Both forms are always in the card; switchTab only flips which one is visible.
        card.addView(emailForm, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // ── Phone form ──
        phoneForm = new LinearLayout(this);
        phoneForm.setOrientation(LinearLayout.VERTICAL);
        // Phone number row
        LinearLayout.LayoutParams pnr = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pnr.bottomMargin = 4;
        phoneForm.addView(createLabel(getString(R.string.phone_label)), pnr);

        LinearLayout inputRow = new LinearLayout(this);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        countryCodeButton = new Button(this);
        countryCodeButton.setAllCaps(false); countryCodeButton.setBackgroundColor(inputBg);
        countryCodeButton.setTextColor(textPrimary); countryCodeButton.setTextSize(15);
        countryCodeButton.setPadding(dp(12), 0, dp(12), 0);
        countryCodeButton.setContentDescription(getString(R.string.select_country));
        countryCodeButton.setOnClickListener(new AuthClickListener(this, 0));
        LinearLayout.LayoutParams cbp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        cbp.rightMargin = 8;
        inputRow.addView(countryCodeButton, cbp);
        phoneInput = new EditText(this);
        phoneInput.setHint(getString(R.string.hint_phone));
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        // Limit phone input to 20 chars
        phoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        phoneInput.setTextColor(textPrimary); phoneInput.setHintTextColor(Color.parseColor("#6B7280"));
        phoneInput.setBackgroundColor(inputBg);
        phoneInput.setPadding(24, 20, 24, 20); phoneInput.setTextSize(15);
        inputRow.addView(phoneInput, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); pr.bottomMargin = 16;
        phoneForm.addView(inputRow, pr);

        // Phone verification code
        phoneForm.addView(createLabel(getString(R.string.phone_code_label)), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Adjusts the label just added by fetching its LayoutParams back from the view; this works
        // because addView keeps the same params object.
        LinearLayout.LayoutParams lpc = (LinearLayout.LayoutParams) phoneForm.getChildAt(phoneForm.getChildCount()-1).getLayoutParams();
        lpc.bottomMargin = 4;
        LinearLayout pcr = new LinearLayout(this);
        pcr.setOrientation(LinearLayout.HORIZONTAL);
        // Phone code input with visibility icon
        LinearLayout pcInputRow = new LinearLayout(this);
        pcInputRow.setOrientation(LinearLayout.HORIZONTAL);
        pcInputRow.setGravity(Gravity.CENTER_VERTICAL);
        pcInputRow.setBackgroundColor(inputBg);
        phoneCodeInput = new EditText(this);
        phoneCodeInput.setHint(getString(R.string.hint_code));
        // The number-password variation masks the code while still showing a numeric keypad.
        phoneCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        phoneCodeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        // setAutofillHints exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            phoneCodeInput.setAutofillHints("smsOTPCode");
        }
        phoneCodeInput.setTextColor(textPrimary); phoneCodeInput.setHintTextColor(Color.parseColor("#6B7280"));
        phoneCodeInput.setBackgroundColor(inputBg);
        phoneCodeInput.setPadding(24, 20, 24, 20); phoneCodeInput.setTextSize(15);
        phoneCodeInput.setTypeface(Typeface.DEFAULT);
        pcInputRow.addView(phoneCodeInput, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        phoneCodeIcon = new ImageView(this);
        phoneCodeIcon.setImageResource(R.drawable.ic_visibility_off);
        phoneCodeIcon.setContentDescription(getString(R.string.phone_code_toggle_show));
        phoneCodeIcon.setPadding(dp(12), dp(10), dp(12), dp(10));
        phoneCodeIcon.setOnClickListener(new AuthClickListener(this, 1));
        pcInputRow.addView(phoneCodeIcon, new LinearLayout.LayoutParams(dp(48), dp(44)));
        LinearLayout.LayoutParams pcp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        pcp.rightMargin = 8;
        pcr.addView(pcInputRow, pcp);

        sendPhoneCodeButton = new Button(this);
        sendPhoneCodeButton.setText(getString(R.string.phone_send_code));
        sendPhoneCodeButton.setBackgroundColor(accent);
        sendPhoneCodeButton.setTextColor(Color.WHITE);
        sendPhoneCodeButton.setTextSize(12);
        sendPhoneCodeButton.setPadding(16, 0, 16, 0);
        sendPhoneCodeButton.setOnClickListener(new AuthClickListener(this, 2));
        pcr.addView(sendPhoneCodeButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams pcrl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); pcrl.bottomMargin = 12;
        phoneForm.addView(pcr, pcrl);

        // Phone code hint
        TextView phoneCodeHint = createLabel(getString(R.string.phone_code_hint));
        phoneCodeHint.setTextSize(12);
        LinearLayout.LayoutParams pchp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); pchp.bottomMargin = 24;
        phoneForm.addView(phoneCodeHint, pchp);

        // Paints the initial label from the initializer's dialing code; a restored code repaints
        // it later.
        updateCountryCode();
        card.addView(phoneForm, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Submit button
        submitButton = new Button(this);
        submitButton.setTextSize(16);
        submitButton.setTextColor(Color.WHITE);
        submitButton.setBackgroundColor(accent);
        submitButton.setTypeface(null, Typeface.BOLD);
        // Height 128 is in pixels, like the other literal sizes.
        LinearLayout.LayoutParams submitLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 128);
        submitLp.bottomMargin = 16;
        card.addView(submitButton, submitLp);
        submitButton.setOnClickListener(new AuthClickListener(this, 6));

        // Switch login/register
        switchModeButton = new Button(this);
        switchModeButton.setTextSize(14);
        switchModeButton.setTextColor(accent);
        switchModeButton.setBackgroundColor(Color.TRANSPARENT);
        card.addView(switchModeButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        switchModeButton.setOnClickListener(new AuthClickListener(this, 7));

        container.addView(card, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Footer
        TextView footer = new TextView(this);
        footer.setText(R.string.app_footer);
        footer.setTextSize(12);
        footer.setTextColor(Color.parseColor("#6B7280"));
        footer.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        footerParams.topMargin = 24;
        container.addView(footer, footerParams);

        scrollView.addView(container);
        setContentView(scrollView);
        AppUtils.applyThemeBackground(this);

        // Restore a draft saved within the last 30 min, or clear it if expired.
        if (savedInstanceState == null) {
            SharedPreferences draft = getSharedPreferences("auth_draft", MODE_PRIVATE);
            long savedAt = draft.getLong("savedAt", 0);
            long age = System.currentTimeMillis() - savedAt;
            // The window is 30 × 60 × 1000 = 1,800,000 ms. A draft saved 10 minutes ago has age
            // 600,000 and is restored. age >= 0 rejects a savedAt later than now, such as after
            // the clock was set back.
            boolean fresh = savedAt != 0 && age >= 0 && age <= 30 * 60 * 1000;
            Bundle b = null;
            if (fresh) {
                // Copies the preferences into a Bundle with the same keys as onSaveInstanceState,
                // so restoreDraft handles both sources.
                b = new Bundle();
                b.putInt("mode", draft.getInt("mode", 0));
                b.putInt("method", draft.getInt("method", 0));
                for (String k : new String[]{"email","code","phone","phoneCode","cc"})
                    b.putString(k, draft.getString(k, null));
                b.putLong("codeDeadline", draft.getLong("codeDeadline", 0));
                b.putLong("phoneDeadline", draft.getLong("phoneDeadline", 0));
            } else if (savedAt != 0) {
                // Expired or future-dated drafts are erased, so they are not checked again next
                // launch.
                draft.edit().clear().apply();
            }
            if (b != null) restoreDraft(b);
        }

        // Applies the restored method; with no draft method stays 0 and the email tab shows. This
        // also sets the initial title and button texts, which onCreate never sets directly.
        switchTab(method);

        // Register the predictive back callback on API 33+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The dispatcher-based back API exists only from API 33; older versions reach
            // handleBack through onBackPressed.
            BackCallbackCompat.registerBackCallback(
                getOnBackInvokedDispatcher(),
                new BackNavigationCallback(this, 0)
            );
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle out) {
        // Keys match the draft keys read in onCreate, so restoreDraft reads either source
        // unchanged.
        super.onSaveInstanceState(out);
        out.putInt("mode", mode);
        out.putInt("method", method);
        out.putString("email", safe(emailInput));
        out.putString("code", safe(codeInput));
        out.putString("phone", safe(phoneInput));
        out.putString("phoneCode", safe(phoneCodeInput));
        out.putString("cc", countryCode);
        out.putLong("codeDeadline", codeDeadline);
        out.putLong("phoneDeadline", phoneDeadline);
    }

    @Override
    public final void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
        // Runs after onCreate, so these values overwrite whatever onCreate's defaults left.
        // switchTab must follow because restoreDraft changes method without touching visibility.
        restoreDraft(b);
        switchTab(method);
    }

    public final void restoreDraft(Bundle b) {
        // The current value is the fallback when the key is absent; anything other than 1 becomes
        // 0.
        mode = b.getInt("mode", mode) == 1 ? 1 : 0;
        method = b.getInt("method", method) == 1 ? 1 : 0;
        emailInput.setText(b.getString("email", ""));
        codeInput.setText(b.getString("code", ""));
        phoneInput.setText(b.getString("phone", ""));
        phoneCodeInput.setText(b.getString("phoneCode", ""));
        String cc = b.getString("cc", null);
        // A missing or malformed code (not 1–4 digits) keeps the current code and label.
        if (cc != null && cc.matches("\\d{1,4}")) { countryCode = cc; updateCountryCode(); }
        long now = System.currentTimeMillis();
        long cd = b.getLong("codeDeadline", 0), pd = b.getLong("phoneDeadline", 0);
        // The email timer takes the remaining milliseconds directly, and startCodeCountdown
        // recomputes the same deadline from now.
        if (cd > now) startCodeCountdown(cd - now);
        // The phone timer takes whole seconds, rounded up: 4,001 ms left gives (4001 + 999) / 1000
        // = 5 s, so the cooldown never ends early.
        if (pd > now) startPhoneCountdown((int) ((pd - now + 999) / 1000));
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The preferences are cleared first, so an empty or finished form leaves no draft behind;
        // the fields are re-added only when there is something worth keeping.
        SharedPreferences.Editor editor = getSharedPreferences("auth_draft", MODE_PRIVATE).edit().clear();
        // A running resend cooldown alone justifies saving, so leaving and returning cannot skip
        // the wait even with empty fields.
        boolean activeCodeTimer = codeDeadline > System.currentTimeMillis()
                || phoneDeadline > System.currentTimeMillis();
        // Email and phone are trimmed, so whitespace alone does not count; the code fields are
        // checked untrimmed.
        if (!loggedIn && (!safe(emailInput).trim().isEmpty()
                || !safe(codeInput).isEmpty()
                || !safe(phoneInput).trim().isEmpty()
                || !safe(phoneCodeInput).isEmpty()
                || activeCodeTimer)) {
            editor.putLong("savedAt", System.currentTimeMillis())
                    .putInt("mode", mode)
                    .putInt("method", method)
                    .putString("email", safe(emailInput))
                    .putString("code", safe(codeInput))
                    .putString("phone", safe(phoneInput))
                    .putString("phoneCode", safe(phoneCodeInput))
                    .putString("cc", countryCode)
                    .putLong("codeDeadline", codeDeadline)
                    .putLong("phoneDeadline", phoneDeadline);
        }
        // apply writes asynchronously, so onPause is not blocked on disk.
        editor.apply();
    }

    /**
     * Returns "" for a null field or null text, so the save paths never store null for these keys.
     */
    public static String safe(EditText field) {
        return field != null && field.getText() != null ? field.getText().toString() : "";
    }

    /**
     * Maps known email error codes to localized text. A null error gives the generic unknown
     * message, and any unrecognized code is shown as-is.
     */
    public static String emailErrorMessage(AuthActivity ctx, String err) {
        if (err == null) return ctx.getString(R.string.error_unknown);
        switch (err) {
            case "invalid_credentials": return ctx.getString(R.string.error_invalid_credentials);
            case "email_exists": return ctx.getString(R.string.error_email_exists);
            case "not_configured": return ctx.getString(R.string.error_not_configured);
            case "code_invalid_or_expired": return ctx.getString(R.string.error_code_invalid_or_expired);
            case "rate_limited_email": return ctx.getString(R.string.error_rate_limited_email);
            default: return err;
        }
    }

    /**
     * Several server codes share one message, such as the three busy and rate-limit codes. A null
     * error becomes "unknown" and falls to the default, which formats the raw code into a
     * localized template.
     */
    public static String phoneErrorMessage(AuthActivity ctx, String err) {
        if (err == null) err = "unknown";
        switch (err) {
            case "sms_busy":
            case "rate_limited_ip":
            case "rate_limited": return ctx.getString(R.string.error_sms_busy);
            case "sms_failed":
            case "not_configured": return ctx.getString(R.string.error_sms_failed);
            case "invalid_phone": return ctx.getString(R.string.error_invalid_phone);
            case "code_invalid_or_expired": return ctx.getString(R.string.error_phone_code_invalid_or_expired);
            case "rate_limited_phone": return ctx.getString(R.string.error_rate_limited_phone);
            case "too_many_attempts": return ctx.getString(R.string.reg_error_too_many_attempts);
            case "rate_limited_phone_daily": return ctx.getString(R.string.reg_error_rate_phone_daily);
            case "unsupported_country": return ctx.getString(R.string.reg_error_unsupported_country);
            case "phone_exists": return ctx.getString(R.string.reg_error_phone_exists);
            default: return ctx.getString(R.string.error_phone_unknown, err);
        }
    }

    public static void completeLogin(AuthActivity ctx) {
        // Set before finish, because the onPause that follows finishing checks it and would
        // otherwise save a draft again.
        ctx.loggedIn = true;
        ctx.getSharedPreferences("auth_draft", MODE_PRIVATE).edit().clear().apply();
        // With "return_after_login" just close; otherwise launch MainActivity.
        if (ctx.getIntent().getBooleanExtra("return_after_login", false)) {
            ctx.finish();
        } else {
            ctx.startActivity(new Intent(ctx, MainActivity.class));
            ctx.finish();
        }
    }

    /**
     * The phone branch returns early without touching codeRow or switchModeButton; both are hidden
     * then anyway, as codeRow lives in the hidden email form and switchTab hides the switch
     * button.
     */
    public final void updateTexts() {
        // mode 0 = login, 1 = register; the phone method has a single title and button text.
        if (method == 1) {
            titleView.setText(getString(R.string.phone_login_title));
            submitButton.setText(getString(R.string.phone_login_button));
            return;
        }
        if (mode == 0) {
            titleView.setText(R.string.login_title);
            codeRow.setVisibility(View.GONE);
            submitButton.setText(R.string.login_title);
            switchModeButton.setText(R.string.switch_to_register);
        } else {
            titleView.setText(R.string.register_title);
            codeRow.setVisibility(View.VISIBLE);
            submitButton.setText(R.string.register_button);
            switchModeButton.setText(R.string.switch_to_login);
        }
    }

    /**
     * Takes whole seconds, not milliseconds. The deadline is recorded so onPause and
     * onSaveInstanceState can carry the cooldown across restarts, and the send button is disabled
     * before the timer starts.
     */
    public final void startPhoneCountdown(int sec) {
        if (phoneTimer != null) phoneTimer.cancel();
        sendPhoneCodeButton.setEnabled(false);
        // The 1000L literal makes the multiply use long arithmetic, so large second counts cannot
        // overflow int.
        phoneDeadline = System.currentTimeMillis() + sec * 1000L;
        phoneTimer = new ResendCountdownTimer(this, sec * 1000L, 0).start();
    }

    /**
     * Takes milliseconds and differs from the phone variant only in units and in the integer
     * passed to ResendCountdownTimer.
     */
    public final void startCodeCountdown(long ms) {
        if (codeTimer != null) codeTimer.cancel();
        codeDeadline = System.currentTimeMillis() + ms;
        sendCodeButton.setEnabled(false);
        codeTimer = new ResendCountdownTimer(this, ms, 1).start();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Stops both timers so they no longer tick and touch this activity's views after it is
        // destroyed.
        if (codeTimer != null) codeTimer.cancel();
        if (phoneTimer != null) phoneTimer.cancel();
    }
}
