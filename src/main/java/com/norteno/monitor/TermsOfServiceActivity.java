/*
 * Shows the terms of service on a dark, scrollable page built in code, the same way as
 * PrivacyPolicyActivity: each entry of a literal array becomes one TextView in a vertical
 * LinearLayout inside a ScrollView, and headings get a bold gold style. The text is hard-coded,
 * so it is identical in every locale. Opened from the onboarding terms link and from Settings.
 */
package com.norteno.monitor;

import app.ui.BaseActivity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Holds no fields and keeps no saved state, so every onCreate, including the one after a rotation,
 * rebuilds the whole page from the literal array below.
 */
public class TermsOfServiceActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Android requires the superclass onCreate to run before the activity builds its views,
        // and skipping it makes the framework throw when creation finishes.
        super.onCreate(savedInstanceState);

        // A ScrollView accepts only one direct child, which is why every TextView goes into the
        // LinearLayout and only that layout is added here.
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.parseColor("#0A0A0F"));

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        // These values are raw pixels, not density-independent units, so the margin looks narrower
        // on denser screens.
        container.setPadding(40, 40, 40, 40);

        // Array order is display order. An entry is styled as a heading only by the test in the
        // loop, so a new heading must be a single line of the form digits, period, space, text,
        // ending with exactly one line break. A body paragraph written that way would also turn
        // bold and gold.
        String[] sections = {
            "Terms of Service\n\n",
            "Last Updated: November 22, 2026\n\n",
            "1. Acceptance of These Terms\n",
            "These Terms of Service (\"Terms\") govern your use of this stock-monitor app and its related services (the \"Service\"), operated by Example Apps Inc. (\"we,\" \"us,\" or \"our\"). By installing or using the Service you agree to these Terms. If you do not agree, do not use the Service.\n\n",
            "2. What the Service Provides\n",
            "The Service shows market data, rankings, scores, charts, backtests, watchlists, price alerts and AI-generated commentary about publicly traded securities. It is an information and analysis tool only. It does not place trades, hold funds or connect to any brokerage account.\n\n",
            "3. Not Investment Advice\n",
            "Nothing in the Service is investment, financial, legal or tax advice, or a recommendation or offer to buy or sell any security. Scores, signals, rankings, risk references and backtest results describe data and past behaviour; they do not predict future results. Backtests are hypothetical and ignore many real costs. You alone are responsible for your investment decisions and their outcome. Consult a licensed professional before you invest.\n\n",
            "4. AI-Generated Content\n",
            "Some content, including chat answers, debates, strategy explanations and summaries, is produced automatically by an AI model. It can be incomplete, out of date or simply wrong, and it is not reviewed by a person before you see it. Check any AI answer against independent sources before you rely on it. You can report an AI answer you find inaccurate or inappropriate from the screen where it appears.\n\n",
            "5. Market Data\n",
            "Market data comes from third-party providers and may be delayed, incomplete or inaccurate. Prices shown in the Service may differ from the prices at which you can actually trade. We do not guarantee the accuracy, completeness or timeliness of any data.\n\n",
            "6. Accounts\n",
            "Some features need an account, created with an email address or a phone number. You must give accurate information, keep your password and verification codes private, and tell us of any unauthorised use. You are responsible for activity under your account. You may delete your account at any time in Settings.\n\n",
            "7. Subscriptions and Payments\n",
            "Some features are available only with a paid subscription, which may start with a free trial. Prices, billing periods and included features are shown before you subscribe. Subscriptions renew automatically at the end of each period until you cancel them with the payment provider you subscribed through; cancelling stops future renewals, and access continues until the end of the period already paid. Except where the law requires otherwise, payments are not refundable. We may change prices for future periods after giving notice.\n\n",
            "8. Acceptable Use\n",
            "You agree not to misuse the Service: do not copy, resell or redistribute its data or content, scrape it or access it by automated means, interfere with its operation, try to get around access limits or paid features, or use it for anything unlawful.\n\n",
            "9. Intellectual Property\n",
            "The Service, its software, design and content belong to us or our licensors. We grant you a personal, non-transferable, revocable licence to use the app for your own non-commercial purposes under these Terms.\n\n",
            "10. Disclaimer of Warranties\n",
            "The Service is provided \"as is\" and \"as available\", without warranties of any kind, express or implied. We do not promise that it will be uninterrupted, error-free or secure.\n\n",
            "11. Limitation of Liability\n",
            "To the fullest extent the law allows, we are not liable for any indirect, incidental or consequential damages, or for any trading or investment losses, arising from your use of or reliance on the Service. Our total liability for any claim is limited to the amount you paid us for the Service in the twelve months before the claim.\n\n",
            "12. Suspension and Termination\n",
            "We may suspend or end your access if you break these Terms. You may stop using the Service at any time.\n\n",
            "13. Changes to These Terms\n",
            "We may update these Terms from time to time. Changes will be shown in the App with a new \"Last Updated\" date. If you keep using the Service after a change, you accept the updated Terms.\n\n",
            "14. Contact\n",
            "For questions about these Terms: support@contact.example\n\n",
            "Disclaimer: This app provides data analysis tools only. It does not constitute investment advice. Investment decisions are made at your own risk.\n\n"
        };

        // Each entry first gets the same body style. Headings then override only typeface and
        // colour, so size and line spacing stay uniform across the page.
        for (String section : sections) {
            TextView tv = new TextView(this);
            tv.setText(section);
            tv.setTextColor(Color.parseColor("#CCCCCC"));
            // The single-argument setTextSize takes scaled pixels, so the text follows the user's
            // system font scale.
            tv.setTextSize(13);
            // Line height is the font's normal height times 1.2, plus 4 extra pixels.
            tv.setLineSpacing(4, 1.2f);
            // Headings are the title and the one-line numbered entries; "." stops at the line
            // break, so the trailing "\n" is matched explicitly.
            if (section.startsWith("Terms of Service") || section.matches("\\d+\\. .*\n")) {
                // Bold replaces only the typeface; the size set above is kept.
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                tv.setTextColor(Color.parseColor("#D4AF37"));
            }
            // Views are appended in loop order, so entries appear top to bottom in array order.
            container.addView(tv);
        }

        scrollView.addView(container);
        // The ScrollView becomes the whole content view. No XML layout is inflated here, so this
        // screen has no view IDs to look up.
        setContentView(scrollView);
    }
}
