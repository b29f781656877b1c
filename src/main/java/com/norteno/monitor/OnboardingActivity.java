/*
 * Runs a one-time welcome screen. If the onboarding preferences already mark completion, it goes
 * straight to MainActivity. Otherwise it inflates a layout, pads the bottom bar above the
 * navigation bar, adds one row per feature, sets the disclaimer and turns part of the terms
 * checkbox text into two tappable links. Both checkboxes share one ClickActionListener, and
 * updateStartButton enables the start button only when both are checked. The start button's
 * listener receives the same SharedPreferences instance that was read at the top of onCreate.
 */
package com.norteno.monitor;

import app.ui.BaseActivity;
import app.ui.ClickActionListener;
import app.ui.LinkSpan;
import app.ui.DebateClickListener;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class OnboardingActivity extends BaseActivity {

    public CheckBox agreeCheckBox;
    public CheckBox termsCheckBox;
    public Button startButton;

    public final int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Both boxes must be checked; otherwise the button is disabled and dimmed to 40% opacity. The
     * View parameter lets this method serve as a click handler.
     */
    public void updateStartButton(View v) {
        boolean canStart = agreeCheckBox.isChecked() && termsCheckBox.isChecked();
        startButton.setEnabled(canStart);
        startButton.setAlpha(canStart ? 1.0f : 0.4f);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("onboarding", MODE_PRIVATE);
        // A stored completed flag skips onboarding. finish removes this screen from the back
        // stack, and return stops onCreate before any layout or view lookup happens.
        if (prefs.getBoolean("completed", false)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        setContentView(getResources().getIdentifier("activity_onboarding", "layout", getPackageName()));

        agreeCheckBox = (CheckBox) findViewById(getResources().getIdentifier("chkAgree", "id", getPackageName()));
        termsCheckBox = (CheckBox) findViewById(getResources().getIdentifier("chkTerms", "id", getPackageName()));
        startButton = (Button) findViewById(getResources().getIdentifier("btnStart", "id", getPackageName()));

        // Keep the bottom bar clear of the system navigation bar
        LinearLayout bottomBar = (LinearLayout) findViewById(getResources().getIdentifier("bottomBar", "id", getPackageName()));
        if (bottomBar != null) {
            // Looks up the platform's navigation bar height dimension. getIdentifier returns 0
            // when it is absent, and then the layout's own padding stays.
            int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                // The bottom padding adds that height to 16 dp: at density 2 with a 96 px bar it
                // becomes 32 + 96 = 128 px.
                bottomBar.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16) + getResources().getDimensionPixelSize(resourceId));
            }
        }

        LinearLayout container = (LinearLayout) findViewById(getResources().getIdentifier("containerFeatures", "id", getPackageName()));
        if (container != null) {
            // Each entry pairs a title with a description, and the loop below turns each pair into
            // one row in this order.
            String[][] featuresData = {
                {getString(R.string.feature_composite_title), getString(R.string.feature_composite_desc)},
                {getString(R.string.feature_breakout_title), getString(R.string.feature_breakout_desc)},
                {getString(R.string.feature_signal_title), getString(R.string.feature_signal_desc)},
                {getString(R.string.feature_microstructure_title), getString(R.string.feature_microstructure_desc)}
            };

            for (String[] feature : featuresData) {
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                rowParams.bottomMargin = dpToPx(6);
                row.setLayoutParams(rowParams);
                // The row background and the dot drawable are resolved by name, like the layout
                // and view ids.
                row.setBackgroundResource(getResources().getIdentifier("card_bg", "drawable", getPackageName()));

                View dot = new View(this);
                LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dpToPx(6), dpToPx(6));
                dotParams.rightMargin = dpToPx(10);
                dot.setLayoutParams(dotParams);
                dot.setBackgroundResource(getResources().getIdentifier("gold_dot", "drawable", getPackageName()));

                LinearLayout textLayout = new LinearLayout(this);
                textLayout.setOrientation(LinearLayout.VERTICAL);
                // With zero width and weight 1, the text column gets all the width left after the
                // 6 dp dot and its 10 dp margin.
                textLayout.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                TextView title = new TextView(this);
                title.setText(feature[0]);
                title.setTextSize(13);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setTextColor(Color.parseColor("#D4AF37"));

                TextView desc = new TextView(this);
                desc.setText(feature[1]);
                desc.setTextSize(11);
                desc.setTextColor(Color.parseColor("#B0B0B0"));
                desc.setLineSpacing(dpToPx(2), 1f);

                textLayout.addView(title);
                textLayout.addView(desc);

                row.addView(dot);
                row.addView(textLayout);

                container.addView(row);
            }
        }

        TextView compliance = (TextView) findViewById(getResources().getIdentifier("txtCompliance", "id", getPackageName()));
        // Set only when the layout contains this view, like the bottom bar and the feature
        // container above.
        if (compliance != null) {
            compliance.setText(R.string.compliance_disclaimer);
        }

        // Set up clickable links in checkbox text
        if (termsCheckBox != null) {
            // The start and end offsets are captured right after each append, so each span covers
            // exactly the terms-of-use or privacy-policy text and none of the surrounding words.
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(getString(R.string.terms_agree));
            int termsStart = sb.length();
            sb.append(getString(R.string.terms_of_use));
            int termsEnd = sb.length();
            sb.append(getString(R.string.and));
            int ppStart = sb.length();
            sb.append(getString(R.string.privacy_policy));
            int ppEnd = sb.length();

            LinkSpan termsSpan = new LinkSpan(this, 0);
            LinkSpan ppSpan = new LinkSpan(this, 1);
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps any text later inserted at either edge outside the
            // link.
            sb.setSpan(termsSpan, termsStart, termsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(ppSpan, ppStart, ppEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            termsCheckBox.setText(sb);
            // LinkMovementMethod is what delivers taps to clickable spans inside the text. The
            // transparent highlight removes the tint shown on a tapped link.
            termsCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
            termsCheckBox.setHighlightColor(Color.TRANSPARENT);
        }

        // One listener instance serves both boxes, so a tap on either one runs the same action.
        ClickActionListener checkListener = new ClickActionListener(this, 7);
        agreeCheckBox.setOnClickListener(checkListener);
        termsCheckBox.setOnClickListener(checkListener);

        startButton.setOnClickListener(new DebateClickListener(this, prefs, 5));
    }



}
