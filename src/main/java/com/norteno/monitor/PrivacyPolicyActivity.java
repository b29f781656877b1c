/*
 * Shows a fixed privacy policy on a dark, scrollable page built entirely in code, with no layout
 * resource. The policy text is a literal array. Each entry becomes its own TextView, stacked in a
 * vertical LinearLayout inside a ScrollView, which is then set as the content view. Headings and
 * their bodies are separate entries, so each can get its own TextView and style. The text is
 * hard-coded rather than read from string resources, so it is identical in every locale.
 */
package com.norteno.monitor;

import app.ui.BaseActivity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class PrivacyPolicyActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ScrollView accepts a single direct child, so all sections go into one LinearLayout,
        // which is then the only view added to it.
        ScrollView scrollView = new ScrollView(this);
        // A six-digit hex color has no alpha component, so parseColor returns it fully opaque.
        scrollView.setBackgroundColor(Color.parseColor("#0A0A0F"));

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        // These are raw pixels, not dp, so the margin shrinks visually on denser screens. The dp
        // helper in the other activities is not used here.
        container.setPadding(40, 40, 40, 40);

        // Each element is exactly one TextView. Adjacent literals joined with + are one element,
        // so a whole bullet list renders as a single block. Every entry ends in one or more
        // newlines, which put blank lines between blocks. Entry order is display order.
        String[] sections = {
            "Privacy Policy\n\n",
            "Last Updated: November 22, 2026\n\n",
            "1. Introduction\n",
            "This Privacy Policy describes how NorthStar (\"we,\" \"us,\" or \"our\") collects, uses, and protects your information when you use the NorthStar mobile application and related services. We are committed to protecting your privacy and being transparent about our data practices.\n\n",
            "2. Information We Collect\n\n",
            "2.1 Information Automatically Collected\n",
            "- Device identifiers: Firebase installation ID, FCM token (for push notifications)\n" +
            "- App version: Current installed version (for compatibility and updates)\n" +
            "- Crash data: Error logs and stack traces (for bug fixing)\n" +
            "- Usage data: Features used, session duration (for service improvement)\n\n",
            "2.2 Information You Provide\n",
            "- Account data: email address and password hash, or your phone number if you sign in by SMS code\n" +
            "- Subscription records: Google Play purchase token or PayPal subscription ID, plan, status and expiry\n" +
            "- Price alerts you create (symbol, price, direction)\n" +
            "- AI chat input: the questions you type into AI Assistant (sent to our AI provider for processing; we do not keep chat transcripts)\n" +
            "- AI content reports you submit (reason, the reported AI response, optional note)\n\n",
            "2.3 Information We Do NOT Collect\n",
            "We want to be clear - we do NOT collect:\n" +
            "- Your brokerage account information or credentials\n" +
            "- Your real trading positions or portfolio data\n" +
            "- Your bank card or payment details (processed by Google Play or PayPal)\n" +
            "- Your location or GPS data\n" +
            "- Your contacts or address book\n" +
            "- Your photos or camera access\n" +
            "- Personal identity documents\n\n",
            "3. How We Use Your Information\n",
            "- Deliver push notifications: Send real-time data and price alerts to your device\n" +
            "- Provide subscription features: Unlock Pro features during your free trial or paid subscription\n" +
            "- Fix bugs: Use crash reports to identify and resolve issues\n" +
            "- Improve the Service: Understand which features are most used\n\n",
            "4. Data Sharing\n\n",
            "4.1 We Do NOT Sell Your Data\n",
            "We do not sell, rent, or trade your personal information to third parties.\n\n",
            "4.2 Service Providers\n",
            "We use the following third-party services:\n" +
            "- Firebase (Google): Push notifications, crash reporting. Data shared: device token, crash logs.\n" +
            "- Google Play Billing (Google): In-app subscription billing. We receive only a purchase token for verification.\n" +
            "- PayPal: Web subscription payments. We receive the subscription ID and status, never your card details.\n" +
            "- Tencent Cloud SMS: Phone verification codes are sent by Tencent Cloud. Data shared: your phone number and the code.\n" +
            "- SiliconFlow (DeepSeek model): AI chat processing. Data shared: the text you type into AI Assistant plus market data context; no account identifiers are sent.\n" +
            "- Sharadar and Alpaca: Stock market data. No user data shared.\n\n",
            "5. Data Storage and Security\n",
            "- All data in transit uses HTTPS/TLS encryption\n" +
            "- API key authentication for server access\n" +
            "- Minimal data collection principle: we only collect what we need\n" +
            "- Device tokens are removed when you uninstall the App\n" +
            "- Crash data retained for 90 days then automatically deleted\n\n",
            "6. Push Notifications\n",
            "Push notifications include data alerts (e.g., \"AMD reached a 5-star rating\"), price movement alerts, and service updates. You can enable/disable notifications at any time in your device settings.\n\n",
            "7. Your Rights\n",
            "You have the right to:\n" +
            "- Access: Request a copy of your personal data we hold\n" +
            "- Delete: Delete your account in the app (Settings > Delete Account) or request deletion of your personal data. Account deletion removes your account, subscription records and price alerts; AI content reports you submitted are kept without your user ID\n" +
            "- Opt-out: Disable push notifications at any time\n" +
            "Contact us at privacy@contact.example to exercise these rights. We respond within 30 days.\n\n",
            "8. Children's Privacy\n",
            "The Service is not directed at children under 18. We do not knowingly collect personal information from children.\n\n",
            "9. CCPA / GDPR Compliance\n",
            "California residents (CCPA) and EU/EEA residents (GDPR) have additional rights including the right to know, delete, opt-out, and data portability. Legal basis: legitimate interest (providing the Service) and consent (push notifications).\n\n",
            "10. International Users\n",
            "The Service is operated by Example Apps Inc., and our servers are located in the United States. If you access the Service from outside the US, your information is transferred to and processed in the US.\n\n",
            "11. Changes to This Policy\n",
            "We may update this Privacy Policy from time to time. Changes will be reflected in the App and the \"Last Updated\" date will be revised.\n\n",
            "12. Contact\n",
            "For privacy questions or requests: privacy@contact.example\n\n",
            "Disclaimer: NorthStar provides data analysis tools only. It does not constitute investment advice. Investment decisions are made at your own risk.\n\n"
        };

        // Every entry is first given the default body style, then restyled if it passes the
        // heading test below.
        for (String section : sections) {
            TextView tv = new TextView(this);
            tv.setText(section);
            tv.setTextColor(Color.parseColor("#CCCCCC"));
            tv.setTextSize(13);
            // The first argument is added pixels and the second a multiplier, so each line is 1.2
            // times the normal height plus 4 pixels.
            tv.setLineSpacing(4, 1.2f);
            if (section.startsWith("Privacy Policy") || section.matches("(?s)^\\d+\\..*") || section.matches("(?s)^\\d+\\.\\d+.*")) {
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                tv.setTextColor(Color.parseColor("#D4AF37"));
            }
            container.addView(tv);
        }

        // The container is attached only after all sections are built, and setContentView is
        // called last, so the page is shown complete in one step.
        scrollView.addView(container);
        setContentView(scrollView);
    }
}
