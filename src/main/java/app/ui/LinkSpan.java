/*
 * Clickable text span for the onboarding screen: mode 0 opens the terms of service screen and any
 * other mode opens the privacy policy. Both modes draw the link the same way, gold and underlined.
 */
package app.ui;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.norteno.monitor.OnboardingActivity;
import com.norteno.monitor.PrivacyPolicyActivity;
import com.norteno.monitor.TermsOfServiceActivity;

public final class LinkSpan extends ClickableSpan {

    public final int mode;
    public final OnboardingActivity activity;

    public LinkSpan(OnboardingActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0 -> {
                activity.startActivity(new Intent(activity, TermsOfServiceActivity.class));
            }
            default -> {
                activity.startActivity(new Intent(activity, PrivacyPolicyActivity.class));
            }
        }
    }

    /**
     * The colour is set on the paint directly, so the span does not use the TextView's link
     * colour.
     */
    @Override
    public final void updateDrawState(TextPaint ds) {
        switch (mode) {
            case 0 -> {
                ds.setColor(Color.parseColor("#D4AF37"));
                ds.setUnderlineText(true);
            }
            default -> {
                ds.setColor(Color.parseColor("#D4AF37"));
                ds.setUnderlineText(true);
            }
        }
    }
}
