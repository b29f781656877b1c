/*
 * Builds the subscription screen entirely in code and runs checkout and verification against a
 * pending subscription id kept in the "paypal_pending" preferences. onCreate lays out a status
 * card from the stored entitlement, two plan cards with buttons, feature lines, a footer and a
 * restore button, each wired to SubscribeClickListener by an action code. startCheckout and
 * verifySubscription share the processing flag, so neither starts a new background thread while it
 * is set. saveSubscriptionId writes the id that onResume and verifySubscription read.
 * awaitingPayment survives recreation through the saved instance state and triggers a silent
 * verification on resume once an id is stored.
 */
package com.norteno.monitor;

import app.ui.BaseActivity;
import app.ui.AppUtils;
import app.ui.BackgroundTaskRunnable;
import app.ui.RequestState;
import app.ui.SubscribeClickListener;
import app.ui.SubscribeVerifyRunnable;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Subscription page with PayPal checkout: status card, two plan cards,
 * a feature list and a restore button.
 */
public class SubscribeActivity extends BaseActivity {

    /**
     * Checked in onResume: while it is true and an id is stored, the next resume runs a silent
     * verification. It is saved under "pp_awaiting" so that it outlives recreation.
     */
    public boolean awaitingPayment = false;
    /**
     * Shared guard: startCheckout and verifySubscription both set it before showing their dialog
     * and starting their thread, and both return early while it is true.
     */
    public boolean processing = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The colors are picked once from the dark-mode flag and passed into the builders below;
        // nothing re-reads the flag after onCreate.
        boolean dark = AppUtils.isDarkMode(this);
        final int bgColor = Color.parseColor(dark ? "#0F1117" : "#F5F7FA");
        final int cardBg = dark ? Color.parseColor("#1A1D27") : Color.WHITE;
        final int textColor = dark ? Color.WHITE : Color.parseColor("#111827");
        final int subColor = Color.parseColor("#9CA3AF");
        // gold is the accent for the trial status, the monthly plan and the restore text. goldFill
        // colors the yearly tier name and its button.
        final int gold = Color.parseColor("#4F8EF7");
        final int goldFill = Color.parseColor("#F59E0B");

        // Root
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(bgColor);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Sizes in this class are raw pixels, not dp, so padding such as 32 looks smaller on
        // denser screens.
        root.setPadding(32, 48, 32, 48);

        // Back button
        Button btnBack = new Button(this);
        btnBack.setText(getString(R.string.subscribe_back));
        btnBack.setBackgroundColor(Color.TRANSPARENT);
        btnBack.setTextColor(subColor);
        btnBack.setTextSize(14);
        btnBack.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        btnBack.setOnClickListener(new SubscribeClickListener(this, 0));
        root.addView(btnBack, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Status card
        RequestState ent = AppUtils.loadEntitlement(this);

        LinearLayout statusCard = new LinearLayout(this);
        statusCard.setOrientation(LinearLayout.VERTICAL);
        statusCard.setBackgroundColor(dark ? Color.parseColor("#1E2235") : Color.parseColor("#EFF6FF"));
        statusCard.setPadding(32, 24, 32, 24);
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusLp.topMargin = 8;
        statusLp.bottomMargin = 24;

        TextView statusText = new TextView(this);
        // Only the keys "trial" and "pro" get their own messages. Any other key, null included,
        // falls through to the expired text. The trial message is formatted with ent.count as its
        // argument.
        if ("trial".equals(ent.key)) {
            statusText.setText(getString(R.string.subscribe_trial, ent.count));
            statusText.setTextColor(gold);
        } else if ("pro".equals(ent.key)) {
            statusText.setText(getString(R.string.subscribe_active));
            statusText.setTextColor(Color.parseColor("#10B981"));
        } else {
            statusText.setText(getString(R.string.subscribe_expired));
            statusText.setTextColor(Color.parseColor("#F59E0B"));
        }
        statusText.setTextSize(15);
        statusText.setTypeface(null, Typeface.BOLD);
        statusCard.addView(statusText);
        root.addView(statusCard, statusLp);

        // Title
        TextView title = new TextView(this);
        title.setText(getString(R.string.subscribe_title));
        title.setTextSize(26);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(textColor);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLp.bottomMargin = 8;
        root.addView(title, titleLp);

        TextView sub = new TextView(this);
        sub.setText(getString(R.string.subscribe_subtitle));
        sub.setTextSize(14);
        sub.setTextColor(subColor);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subLp.bottomMargin = 32;
        root.addView(sub, subLp);

        // ===== Monthly card =====
        LinearLayout monthlyCard = createPlanCard(cardBg, textColor, subColor,
            gold, getString(R.string.subscribe_tier_monthly),
            getString(R.string.subscribe_price_monthly),
            getString(R.string.subscribe_price_monthly_note), false);

        // Subscribe button (128px high)
        Button monthlyBtn = new Button(this);
        monthlyBtn.setText(getString(R.string.subscribe_btn_monthly));
        monthlyBtn.setBackgroundColor(gold);
        monthlyBtn.setTextColor(Color.WHITE);
        monthlyBtn.setTextSize(16);
        monthlyBtn.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams monthlyBtnLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 128);
        monthlyBtnLp.topMargin = 16;
        monthlyCard.addView(monthlyBtn, monthlyBtnLp);
        // Action codes for SubscribeClickListener in this screen are 0 for back, 1 for monthly, 2
        // for yearly and 3 for restore. The button is added after the card's text views, so it
        // sits at the bottom of the card.
        monthlyBtn.setOnClickListener(new SubscribeClickListener(this, 1));

        LinearLayout.LayoutParams monthlyLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        monthlyLp.bottomMargin = 16;
        root.addView(monthlyCard, monthlyLp);

        // ===== Yearly card (highlighted) =====
        int yBg = dark ? Color.parseColor("#1C2340") : Color.parseColor("#EFF6FF");
        // The yearly card passes highlighted as true, which adds the badge above the tier name,
        // and it uses goldFill for that name.
        LinearLayout yearlyCard = createPlanCard(yBg, textColor, subColor,
            goldFill, getString(R.string.subscribe_tier_yearly),
            getString(R.string.subscribe_price_yearly),
            getString(R.string.subscribe_price_yearly_note), true);

        // Subscribe button (128px high)
        Button yearlyBtn = new Button(this);
        yearlyBtn.setText(getString(R.string.subscribe_btn_yearly));
        yearlyBtn.setBackgroundColor(goldFill);
        yearlyBtn.setTextColor(Color.WHITE);
        yearlyBtn.setTextSize(16);
        yearlyBtn.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams yearlyBtnLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 128);
        yearlyBtnLp.topMargin = 16;
        yearlyCard.addView(yearlyBtn, yearlyBtnLp);
        yearlyBtn.setOnClickListener(new SubscribeClickListener(this, 2));

        LinearLayout.LayoutParams yearlyLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        yearlyLp.bottomMargin = 24;
        root.addView(yearlyCard, yearlyLp);

        // Feature list
        addFeatureLine(root, textColor, getString(R.string.subscribe_feat_1));
        addFeatureLine(root, textColor, getString(R.string.subscribe_feat_2));
        addFeatureLine(root, textColor, getString(R.string.subscribe_feat_3));
        addFeatureLine(root, textColor, getString(R.string.subscribe_feat_4));
        addFeatureLine(root, textColor, getString(R.string.subscribe_feat_5));
        addFeatureLine(root, textColor, getString(R.string.subscribe_feat_6));

        // Footer
        TextView footer = new TextView(this);
        footer.setText(getString(R.string.subscribe_footer));
        footer.setTextSize(11);
        footer.setTextColor(subColor);
        footer.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams footerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        footerLp.topMargin = 24;
        root.addView(footer, footerLp);

        // Restore Purchases
        Button restoreBtn = new Button(this);
        restoreBtn.setText(getString(R.string.paypal_restore));
        restoreBtn.setBackgroundColor(Color.TRANSPARENT);
        restoreBtn.setTextColor(gold);
        restoreBtn.setTextSize(13);
        LinearLayout.LayoutParams restoreLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        root.addView(restoreBtn, restoreLp);
        restoreBtn.setOnClickListener(new SubscribeClickListener(this, 3));

        sv.addView(root);
        setContentView(sv);
        AppUtils.applyThemeBackground(this);

        // The saved flag is read last, after the views are built. It takes effect in onResume,
        // which runs after onCreate.
        if (savedInstanceState != null) {
            awaitingPayment = savedInstanceState.getBoolean("pp_awaiting", false);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (awaitingPayment) {
            SharedPreferences ppPrefs = getSharedPreferences("paypal_pending", MODE_PRIVATE);
            String subId = ppPrefs.getString("subscription_id", null);
            if (subId != null) {
                // The flag is cleared before the check, so later resumes do not verify again. If
                // no id is stored yet, the flag stays set and the check repeats on the next
                // resume.
                awaitingPayment = false;
                verifySubscription(true, 0);
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the flag lets a recreated activity still run the check, because fields start
        // again at their defaults.
        outState.putBoolean("pp_awaiting", awaitingPayment);
    }

    // ===== Card builder =====

    public final LinearLayout createPlanCard(int cardBg, int textColor, int subColor,
                                         int gold, String name, String price,
                                         String note, boolean highlighted) {
        // Builds an optional badge, then the name, price and note. The caller then adds its own
        // button and puts the card into root.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(cardBg);
        card.setPadding(32, 28, 32, 28);

        // Badge for the highlighted plan
        if (highlighted) {
            TextView badge = new TextView(this);
            badge.setText(getString(R.string.subscribe_yearly_badge));
            badge.setTextSize(11);
            badge.setTypeface(null, Typeface.BOLD);
            badge.setTextColor(Color.WHITE);
            badge.setBackgroundColor(Color.parseColor("#F59E0B"));
            badge.setPadding(16, 6, 16, 6);
            LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            badgeLp.bottomMargin = 12;
            card.addView(badge, badgeLp);
        }

        TextView tierName = new TextView(this);
        tierName.setText(name);
        tierName.setTextSize(18);
        tierName.setTypeface(null, Typeface.BOLD);
        tierName.setTextColor(gold);
        card.addView(tierName);

        TextView tierPrice = new TextView(this);
        tierPrice.setText(price);
        // The price and note views carry the tags "price" and "note", so they can be found later
        // with findViewWithTag on the card.
        tierPrice.setTag("price");
        tierPrice.setTextSize(28);
        tierPrice.setTypeface(null, Typeface.BOLD);
        tierPrice.setTextColor(textColor);
        LinearLayout.LayoutParams priceLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        priceLp.topMargin = 4;
        card.addView(tierPrice, priceLp);

        TextView tierNote = new TextView(this);
        tierNote.setText(note);
        tierNote.setTag("note");
        tierNote.setTextSize(13);
        tierNote.setTextColor(subColor);
        LinearLayout.LayoutParams noteLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        noteLp.topMargin = 2;
        card.addView(tierNote, noteLp);

        return card;
    }

    public final void addFeatureLine(LinearLayout parent, int color, String text) {
        TextView tv = new TextView(this);
        // Each feature line gets a check-mark prefix, 14sp text in the given color, and 10px of
        // space above it.
        tv.setText("\u2713  " + text);
        tv.setTextSize(14);
        tv.setTextColor(color);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 10;
        parent.addView(tv, lp);
    }

    // ===== PayPal checkout =====

    public final void saveSubscriptionId(String subId) {
        SharedPreferences.Editor ed = getSharedPreferences("paypal_pending", MODE_PRIVATE).edit();
        // A null id removes the key instead of storing null, and that is what makes onResume and
        // verifySubscription treat the subscription as absent. apply updates the preferences in
        // memory at once and writes to disk in the background, so a later read in this process
        // already sees the change.
        if (subId == null) {
            ed.remove("subscription_id");
        } else {
            ed.putString("subscription_id", subId);
        }
        ed.apply();
    }

    public final void startCheckout(String customId) {
        // Returns silently while another checkout or verification is running.
        if (processing) return;
        // A logged-out user gets a toast and is passed to handleSessionExpired with false. On this
        // path processing is never set.
        if (!AppUtils.isLoggedIn(this)) {
            Toast.makeText(this, R.string.paypal_error_not_logged_in, Toast.LENGTH_LONG).show();
            AppUtils.handleSessionExpired(this, false);
            return;
        }
        processing = true;
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.paypal_processing));
        // The back key cannot close the dialog. The dialog goes to BackgroundTaskRunnable together
        // with this activity, the application context, customId and code 2.
        pd.setCancelable(false);
        pd.show();

        final Context appCtx = getApplicationContext();
        new Thread(new BackgroundTaskRunnable(this, appCtx, customId, pd, 2)).start();
    }

    public final void verifySubscription(boolean silent, final int launchPayPal) {
        SharedPreferences ppPrefs = getSharedPreferences("paypal_pending", MODE_PRIVATE);
        final String subId = ppPrefs.getString("subscription_id", null);
        // A missing id always shows the error toast, even when silent is true. This check comes
        // before the processing guard, so it also fires while another task is running.
        if (subId == null) {
            Toast.makeText(this, R.string.paypal_error_no_sub_id, Toast.LENGTH_LONG).show();
            return;
        }

        if (processing) return;
        processing = true;
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.paypal_verifying));
        pd.setCancelable(false);
        pd.show();

        final Context appCtx = getApplicationContext();
        // silent and launchPayPal are not used in this method; they only pass on to
        // SubscribeVerifyRunnable with subId and the dialog.
        new Thread(new SubscribeVerifyRunnable(this, appCtx, subId, pd, launchPayPal, silent)).start();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }
}
