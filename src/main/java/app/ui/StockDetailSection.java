/*
 * Builds one group of cards for the stock-detail screen from a single JSON object and appends them
 * to the activity's contentContainer. The constructor only stores the activity, the JSON and an
 * integer selector. execute2 then runs exactly one builder: a name header with a market tag (0), a
 * plainer price header (1), a resonance progress card (2), a factor radar card (3), or, for any
 * other value, the full body of score, brief, financial, radar, technical, risk, guide, button and
 * fundamentals cards. Builders only append views, so the order in which instances run decides the
 * order of cards on screen. The full-body builder finishes by starting a StockDetailLoader with
 * selector 1.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norteno.monitor.StockDetailActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one group of cards on the stock-detail page from a JSON response;
 * sectionType selects which group is added to the activity's content container.
 */
public final class StockDetailSection implements JsonCallback {

    /**
     * Target of every builder: its contentContainer receives the cards and its dp,
     * addSectionTitle, addInfoRow and addChangeRow helpers style them. The header builders also
     * write displayName, subtitleText and headerText back into it.
     */
    public final StockDetailActivity activity;
    /**
     * Parsed response read by every builder. Most missing keys fall back to defaults, N/A text or
     * a skipped card; refreshContent and refreshHeaderNameCard still declare JSONException.
     */
    public final JSONObject stockData;
    /**
     * Selector checked in execute2: 0 name header, 1 price header, 2 resonance, 3 radar. Any other
     * value, negatives included, builds the full body.
     */
    public final int sectionType;

    /**
     * No views are created here; construction is cheap and all work waits for execute2.
     */
    public StockDetailSection(StockDetailActivity activity,
                               JSONObject stockData,
                               int sectionType) {
        this.activity = activity;
        this.stockData = stockData;
        this.sectionType = sectionType;
    }

    /**
     * Runs one builder per instance. Showing several groups therefore needs several instances,
     * executed in the order the cards should appear in the container.
     */
    @Override
    public void execute2() throws JSONException {
        switch (sectionType) {
            case 0: refreshHeaderNameCard(); break;
            case 1: refreshHeaderPriceCard(); break;
            case 2: addResonanceCard(); break;
            case 3: addFactorRadarCard(); break;
            default: refreshContent(); break;
        }
    }

    /**
     * Shows resonance_count out of 3 as a bold label, a coloured bar and a row of stars. A missing
     * count reads as 0, giving 0/3, an empty red bar and three hollow stars.
     */
    private void addResonanceCard() {
        StockDetailActivity a = activity;
        // The background drawable is resolved by name at runtime; every builder in this class
        // repeats the same lookup for its cards.
        int cardBg = a.getResources().getIdentifier("card_bg_gold", "drawable", a.getPackageName());
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(cardBg);
        card.setPadding(a.dp(18), a.dp(16), a.dp(18), a.dp(16));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cp.bottomMargin = a.dp(14);
        card.setLayoutParams(cp);
        a.addSectionTitle(card, "");

        int rc = stockData.optInt("resonance_count", 0);
        // Progress bar for resonance
        LinearLayout progRow = new LinearLayout(a);
        progRow.setOrientation(LinearLayout.HORIZONTAL);
        progRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView rcLabel = new TextView(a); rcLabel.setText(rc + "/3"); rcLabel.setTextSize(20);
        rcLabel.setTypeface(android.graphics.Typeface.DEFAULT_BOLD); rcLabel.setTextColor(Color.parseColor("#D4AF37"));
        progRow.addView(rcLabel);
        // Progress bar
        FrameLayout pbar = new FrameLayout(a);
        // Width 0 with weight 1 lets the bar take all the horizontal space left after the count
        // label.
        LinearLayout.LayoutParams pbp = new LinearLayout.LayoutParams(0, a.dp(12), 1);
        pbp.leftMargin = a.dp(12); pbar.setLayoutParams(pbp); pbar.setBackgroundColor(Color.parseColor("#333333"));
        View pfill = new View(a);
        // Fill percentage of the bar. For example, rc 2 gives (2/3)*100 = 66.67, which the int
        // cast truncates to 66; rc 3 gives 100.
        int pct = (int)((rc / 3f) * 100);
        // Green at 3 or more, gold at exactly 2, red at 1 or below.
        pfill.setBackgroundColor(rc >= 3 ? 0xFF00AA00 : rc >= 2 ? 0xFFD4AF37 : 0xFFFF4444);
        // The fill width is scaled from 70% of the screen width, not from the bar's measured
        // width. For example, a 1080 px screen with pct 66 gives 1080*0.7*66/100 = 498.96, so 498
        // px.
        pfill.setLayoutParams(new FrameLayout.LayoutParams((int)(a.getResources().getDisplayMetrics().widthPixels * 0.7f * pct / 100), a.dp(12)));
        pbar.addView(pfill);
        progRow.addView(pbar);
        card.addView(progRow);
        // Star display
        StringBuilder stars = new StringBuilder();
        // Filled stars for the count, then hollow stars up to three. rc 2 gives ★★☆. When rc is 3
        // or more the second loop adds nothing.
        for (int s = 0; s < rc; s++) stars.append("★");
        for (int s = rc; s < 3; s++) stars.append("☆");
        SpannableString ss = new SpannableString(stars.toString());
        // Each character gets its own span so filled and hollow stars can carry different colours.
        // Indexes below rc are gold and the rest are grey.
        for (int s = 0; s < stars.length(); s++) {
            ss.setSpan(new ForegroundColorSpan(s < rc ? Color.parseColor("#D4AF37") : Color.parseColor("#666666")), s, s + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView starsTv = new TextView(a); starsTv.setText(ss); starsTv.setTextSize(14);
        starsTv.setPadding(0, a.dp(6), 0, 0); starsTv.setGravity(Gravity.CENTER_HORIZONTAL);
        card.addView(starsTv);
        // Hint
        TextView hint = new TextView(a); hint.setText(""); hint.setTextSize(12); hint.setTextColor(Color.parseColor("#999999"));
        hint.setGravity(Gravity.CENTER_HORIZONTAL);
        card.addView(hint);
        // The card is attached only after all of its children are in place.
        a.contentContainer.addView(card);
    }

    /**
     * Adds the technical radar. Users who are not paid get only a tappable lock message. Paid
     * users in US market mode get a native RadarChartView built from factor_breakdown, followed by
     * per-factor contribution bars. Other paid users get the chart fed directly from the scores
     * object.
     */
    private void addFactorRadarCard() {
        StockDetailActivity a = activity;
        // The paid check comes first, so no JSON is read and no chart is built for locked users.
        if (!AppUtils.isPaidUser(a)) {
            TextView lock = new TextView(a);
            lock.setText("🔒 Technical Radar — Upgrade to Pro to unlock");
            lock.setTextSize(14); lock.setTextColor(Color.parseColor("#D4AF37"));
            lock.setPadding(a.dp(16), a.dp(32), a.dp(16), a.dp(32)); lock.setGravity(Gravity.CENTER);
            // The tap handler receives the activity and selector 0; what a tap opens is decided
            // inside StockDetailClickListener.
            lock.setOnClickListener(new StockDetailClickListener(a, 0));
            if (a.contentContainer != null) a.contentContainer.addView(lock);
            return;
        }
        String[] radarKeys;
        String[] radarLabels;
        float[] radarScoreData;
        // Read before the branch, but used only in the non-US path.
        JSONObject scores = stockData.optJSONObject("scores");
        if (AppUtils.isUsMarketMode(a)) {
            JSONArray fb = stockData.optJSONArray("factor_breakdown");
            // A missing or empty breakdown means US mode adds no card at all, not even a title.
            if (fb == null || fb.length() == 0) return;
            // Fixed axis order for the chart. An axis takes its score from the breakdown item
            // whose key matches. Items with other keys still get text rows below but no axis.
            radarKeys = new String[] {"amihud_20d","vol_20d_neg","log_mktcap","speed_ratio","mom_6m","revenue_yoy"};
            radarLabels = new String[radarKeys.length];
            radarScoreData = new float[radarKeys.length];
            for (int i = 0; i < radarKeys.length; i++) {
                radarLabels[i] = AppUtils.getUsLocalized(a, "factor_" + radarKeys[i]);
                // Scans every item for each key. If several items share a key, the last one wins.
                for (int j = 0; j < fb.length(); j++) {
                    JSONObject item = fb.optJSONObject(j);
                    if (item != null && radarKeys[i].equals(item.optString("key"))) {
                        radarScoreData[i] = (float)AppUtils.optDoubleOrZero(item, "percentile");
                    }
                }
            }
            // Largest absolute contribution across all items. It sets the scale so the factor with
            // the biggest magnitude fills its bar completely.
            double maxContribution = 0;
            for (int i = 0; i < fb.length(); i++) {
                JSONObject item = fb.optJSONObject(i);
                maxContribution = Math.max(maxContribution, Math.abs(AppUtils.optDoubleOrZero(item, "contribution")));
            }

            ViewGroup card = AppUtils.createCard(a, "factor_radar");
            RadarChartView radar = new RadarChartView(a);
            // Repeats the market-mode check using the chart's own context. Labels, values and
            // paints are set only when that check holds.
            if (AppUtils.isUsMarketMode(radar.getContext())) {
                // A clone is given so the chart's labels do not share the local array.
                radar.labels = radarLabels.clone();
                ArrayList<Float> values = radar.values;
                // Any previous values are cleared so the list ends with exactly six entries, one
                // per axis index.
                values.clear();
                // Percentiles are clamped to 0..100 and scaled to 0..1; invalid ones become 0
                for (int i = 0; i < 6; i++) {
                    float percentile = radarScoreData[i];
                    float normalized = 0f;
                    if (!Float.isNaN(percentile) && !Float.isInfinite(percentile)) {
                        normalized = Math.max(0f, Math.min(100f, percentile)) / 100f;
                    }
                    values.add(normalized);
                }
                radar.fillPaint.setColor(0x332BC4B6);
                radar.strokePaint.setColor(0xFF2BC4B6);
                radar.labelPaint.setTextSize(AppUtils.dpToPx(radar.getContext(), 11));
                // Forces a redraw with the new labels, values and paint settings.
                radar.invalidate();
            }
            // Accessibility text is the axis labels joined with commas.
            radar.setContentDescription(TextUtils.join(", ", radarLabels));
            LinearLayout.LayoutParams radarParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, a.dp(320));
            card.addView(radar, radarParams);

            TextView scale = AppUtils.createTextView(
                a,
                AppUtils.getUsLocalized(a, "contribution_scale"), 11, 0xFF65758A);
            card.addView(scale);
            // One block per breakdown item: a name row with an optional strength badge, a
            // contribution bar with its signed value, and an optional description. Null items are
            // skipped.
            for (int i = 0; i < fb.length(); i++) {
                JSONObject factor = fb.optJSONObject(i);
                if (factor == null) continue;
                String name = AppUtils.optTrimmedString(factor, "name");
                // A blank name falls back to the item's key.
                if (name.isEmpty()) name = AppUtils.optTrimmedString(factor, "key");
                LinearLayout factorRow = new LinearLayout(a);
                factorRow.setGravity(Gravity.CENTER_VERTICAL);
                factorRow.addView(AppUtils.createTextView(
                    a, name, 13, 0xFFE8E8E8),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                String strengthLabel = AppUtils.optTrimmedString(factor, "strength");
                if (!strengthLabel.isEmpty()) {
                    TextView s = AppUtils.createTextView(a, strengthLabel, 11, Color.WHITE);
                    s.setPadding(a.dp(6),a.dp(2),a.dp(6),a.dp(2));
                    // Badge colour by strength label. Any label outside the four known ones gets
                    // the grey fallback.
                    s.setBackgroundColor("Strong".equals(strengthLabel)? 0xFF2BC4B6 :
                        "Positive".equals(strengthLabel)? 0xFF159A6B :
                        "Negative".equals(strengthLabel)? 0xFFE08A1E :
                        "Weak".equals(strengthLabel)? 0xFFD64550 : 0xFF65758A);
                    factorRow.addView(s);
                }
                card.addView(factorRow);
                double contribution = AppUtils.optDoubleOrZero(factor, "contribution");
                LinearLayout barRow = new LinearLayout(a);
                barRow.setGravity(Gravity.CENTER_VERTICAL);
                ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
                // A maximum of 1000 gives finer steps than 100. For example, contribution -0.012
                // against a maxContribution of 0.03 gives round(0.4*1000) = 400.
                bar.setMax(1000);
                // The zero check avoids dividing by zero when every contribution is 0 or missing;
                // in that case all bars stay empty.
                bar.setProgress(maxContribution == 0d ? 0 :
                    (int)Math.round((Math.abs(contribution) / maxContribution) * 1000d));
                // Bar length uses only the magnitude. The sign shows through colour: teal for zero
                // or positive, red for negative.
                bar.setProgressTintList(ColorStateList.valueOf(
                    contribution >= 0d ? 0xFF2BC4B6 : 0xFFD64550));
                bar.setContentDescription(AppUtils.getUsLocalized(a, "contribution") +
                    ": " + contribution);
                barRow.addView(bar, new LinearLayout.LayoutParams(0, a.dp(8), 1));
                barRow.addView(AppUtils.createTextView(
                    a, String.format(Locale.US, "  %+.4f", contribution), 11, 0xFF999999));
                card.addView(barRow);
                String description = AppUtils.optTrimmedString(factor, "description");
                if (!description.isEmpty())
                    card.addView(AppUtils.createTextView(a, description, 12, 0xFF999999));
            }
            a.contentContainer.addView(card);
        } else {
            // Without a scores object the non-US path adds nothing.
            if (scores == null) return;
            int cardBg = a.getResources().getIdentifier("card_bg_gold", "drawable", a.getPackageName());
            LinearLayout card = new LinearLayout(a);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackgroundResource(cardBg);
            card.setPadding(a.dp(18), a.dp(16), a.dp(18), a.dp(16));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cp.bottomMargin = a.dp(14);
            card.setLayoutParams(cp);
            a.addSectionTitle(card, "");

            RadarChartView radar = new RadarChartView(a);
            radar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.dp(320)));
            // The chart reads its own values from scores; this branch sets no labels or paints.
            radar.setScores(scores);
            card.addView(radar);
            a.contentContainer.addView(card);
        }
    }

    /**
     * Builds the main body in a fixed order: score card, optional AI brief, optional key
     * financials, radar title with a WebView chart and factor key, optional technical details,
     * risk, factor guide, alert and calculator buttons, and optional fundamentals. It then starts
     * a StockDetailLoader with selector 1 for the stock code. Every card goes straight into
     * contentContainer, so reordering blocks here reorders the screen.
     */
    private void refreshContent() throws JSONException {
        StockDetailActivity a = activity;
        final JSONObject stock = stockData;
{
            // Shared background resource for every card and button in this body.
            int cardBg = a.getResources().getIdentifier(
                "card_bg_gold", "drawable", a.getPackageName());

            // Extract northstar data
            JSONObject ns = stock.optJSONObject("northstar");
            JSONObject structure = ns == null ? null : ns.optJSONObject("structure");
            String structureState = AppUtils.optNonBlankString(
                structure, "structure_state", "");
            // A structure_state beginning with ABSTAIN forces both the score and the composite
            // score to show N/A, even when numbers are present.
            boolean isAbstained = structureState.startsWith("ABSTAIN");
            // The top-level score wins. The northstar score is used only when the top-level value
            // comes back NaN. For example, a missing top-level score with a northstar score of
            // 77.9 gives 77.9.
            double score = AppUtils.optFiniteDouble(stock, "score");
            if (Double.isNaN(score))
                score = AppUtils.optFiniteDouble(ns, "score");
            boolean hasScore = !isAbstained &&
                !Double.isNaN(score);
            // Zeroing keeps the later thresholds well defined. With hasScore false, the score text
            // is N/A and no stars are drawn.
            if (!hasScore)
                score = 0;
            // The composite score has no northstar fallback; only the top-level value counts.
            double compositeScore = AppUtils.optFiniteDouble(stock, "composite_score");
            boolean hasCompositeScore = !isAbstained &&
                !Double.isNaN(compositeScore);
            if (!hasCompositeScore)
                compositeScore = 0;
            JSONObject signals = stock.optJSONObject("signals");
            JSONObject fundamentals = stock.optJSONObject("fundamentals");

            // ── Quality Rating ──
            String qualityStr;
            // Thresholds are checked from the top down, so 1.7 yields B Good and 0.4 yields F
            // Poor. A composite zeroed for absence is never shown, because that row prints N/A.
            if (compositeScore >= 2.0) qualityStr = "A Strong";
            else if (compositeScore >= 1.5) qualityStr = "B Good";
            else if (compositeScore >= 1.0) qualityStr = "C Fair";
            else if (compositeScore >= 0.5) qualityStr = "D Weak";
            else qualityStr = "F Poor";

            // ── Score Card (unified, combines Overall Score + Quality Rating + Resonance) ──
            LinearLayout scoreCard = new LinearLayout(a);
            scoreCard.setOrientation(LinearLayout.VERTICAL);
            scoreCard.setBackgroundResource(cardBg);
            scoreCard.setPadding(a.dp(18), a.dp(16), a.dp(18), a.dp(16));
            LinearLayout.LayoutParams scp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            scp.bottomMargin = a.dp(14);
            scoreCard.setLayoutParams(scp);

            // Overall score row: "Overall Score 77.9 ★★★★"
            LinearLayout scoreRow = new LinearLayout(a);
            scoreRow.setOrientation(LinearLayout.HORIZONTAL);
            scoreRow.setGravity(Gravity.CENTER_VERTICAL);
            TextView scoreLabel = new TextView(a);
            scoreLabel.setText("Overall Score");
            scoreLabel.setTextSize(14);
            scoreLabel.setTextColor(Color.parseColor("#999999"));
            scoreRow.addView(scoreLabel);
            TextView scoreValue = new TextView(a);
            // A missing score shows a smaller grey N/A in place of the 34 sp gold number.
            scoreValue.setText(hasScore
                ? String.format(Locale.US, "  %.1f", score)
                : "  N/A");
            scoreValue.setTextSize(hasScore ? 34 : 20);
            scoreValue.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            scoreValue.setTextColor(Color.parseColor(
                hasScore ? "#D4AF37" : "#888888"));
            scoreRow.addView(scoreValue);
            // Star rating: 0-100 mapped to 1-5 stars (5 brackets)
            int starCount = score >= 80 ? 5 : score >= 60 ? 4 :
                            score >= 40 ? 3 : score >= 20 ? 2 : 1;
            StringBuilder starsBuilder = new StringBuilder();
            starsBuilder.append("  ");
            // Putting hasScore in the loop condition leaves only the two leading spaces when there
            // is no score.
            for (int i = 0; hasScore && i < 5; i++) {
                starsBuilder.append(i < starCount ? "★" : "☆");
            }
            TextView starsView = new TextView(a);
            starsView.setText(starsBuilder.toString());
            starsView.setTextSize(18);
            starsView.setTextColor(Color.parseColor("#D4AF37"));
            scoreRow.addView(starsView);
            scoreCard.addView(scoreRow);

            // Quality rating row
            LinearLayout qualityRow = new LinearLayout(a);
            qualityRow.setOrientation(LinearLayout.HORIZONTAL);
            qualityRow.setGravity(Gravity.CENTER_VERTICAL);
            qualityRow.setPadding(0, a.dp(8), 0, 0);
            TextView qLabel = new TextView(a);
            qLabel.setText("Quality Rating");
            qLabel.setTextSize(12);
            qLabel.setTextColor(Color.parseColor("#999999"));
            qLabel.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            qualityRow.addView(qLabel);
            TextView qValue = new TextView(a);
            // The composite score is printed with one decimal before its letter grade, for example
            // 1.7 as "1.7  B Good".
            qValue.setText(hasCompositeScore
                ? String.format(Locale.US, "%.1f  %s", compositeScore, qualityStr)
                : "N/A");
            qValue.setTextSize(12);
            // Colour follows the composite thresholds: red at 1.5 or more, gold at 1.0 or more,
            // light red below that. N/A is grey.
            qValue.setTextColor(!hasCompositeScore ? Color.parseColor("#888888") :
                compositeScore >= 1.5 ? Color.parseColor("#FF4444") :
                compositeScore >= 1.0 ? Color.parseColor("#D4AF37") :
                Color.parseColor("#FF6B6B"));
            qualityRow.addView(qValue);
            scoreCard.addView(qualityRow);

            // Resonance Assessment row
            String assessText;
            int assessColor;
            // Uses the same thresholds as the quality label. For example, 1.2 gives Neutral in
            // gold and 2.3 gives Strong Resonance.
            if (!hasCompositeScore) {
                assessText = "N/A"; assessColor = Color.parseColor("#888888");
            } else if (compositeScore >= 2.0) {
                assessText = "Strong Resonance"; assessColor = Color.parseColor("#00FF00");
            } else if (compositeScore >= 1.5) {
                assessText = "Positive Resonance"; assessColor = Color.parseColor("#FF4444");
            } else if (compositeScore >= 1.0) {
                assessText = "Neutral"; assessColor = Color.parseColor("#D4AF37");
            } else {
                assessText = "Caution"; assessColor = Color.parseColor("#FF6B6B");
            }
            LinearLayout aRow = new LinearLayout(a);
            aRow.setOrientation(LinearLayout.HORIZONTAL);
            aRow.setGravity(Gravity.CENTER_VERTICAL);
            aRow.setPadding(0, a.dp(8), 0, 0);
            TextView aLabel = new TextView(a);
            aLabel.setText("Resonance Assessment");
            aLabel.setTextSize(12);
            aLabel.setTextColor(Color.parseColor("#999999"));
            aLabel.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            aRow.addView(aLabel);
            TextView aValue = new TextView(a);
            aValue.setText(assessText);
            aValue.setTextSize(16);
            aValue.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            aValue.setTextColor(assessColor);
            aRow.addView(aValue);
            scoreCard.addView(aRow);

            // Technical Resonance row (1-5 dots)
            int tRes = AppUtils.optIntValue(stock, "resonance_count",
                AppUtils.optIntValue(stock, "signal_count", -1));
            boolean hasResonance = tRes >= 0;
            LinearLayout rRow = new LinearLayout(a);
            rRow.setOrientation(LinearLayout.HORIZONTAL);
            rRow.setGravity(Gravity.CENTER_VERTICAL);
            rRow.setPadding(0, a.dp(8), 0, 0);
            TextView rLabel = new TextView(a);
            rLabel.setText("Technical Resonance");
            rLabel.setTextSize(12);
            rLabel.setTextColor(Color.parseColor("#999999"));
            rLabel.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            rRow.addView(rLabel);
            TextView rVal = new TextView(a);
            // Shown out of 5 here, unlike the out-of-3 resonance card. For example, 3 shows 3/5
            // with three filled dots and two hollow ones.
            rVal.setText(hasResonance ? tRes + "/5  " : "N/A");
            rVal.setTextSize(12);
            rVal.setTextColor(Color.parseColor(hasResonance ? "#FFFFFF" : "#888888"));
            rRow.addView(rVal);
            // No dots are drawn when the count is absent. Any count of 5 or more fills all five
            // dots.
            for (int ri = 0; hasResonance && ri < 5; ri++) {
                TextView dot = new TextView(a);
                dot.setText(ri < tRes ? "● " : "○ ");
                dot.setTextSize(16);
                dot.setTextColor(ri < tRes
                    ? Color.parseColor("#FF4444") : Color.parseColor("#666666"));
                rRow.addView(dot);
            }
            scoreCard.addView(rRow);

            // Scan time row
            String scanTime = AppUtils.optNonBlankString(stock,
                "signal_trigger_time", AppUtils.optNonBlankString(
                    stock, "time", AppUtils.optNonBlankString(
                        stock, "scan_time", "--")));
            a.addInfoRow(scoreCard, "Scan Time", scanTime);

            a.contentContainer.addView(scoreCard);

            // ── AI Brief ──
            String aiBrief = AppUtils.optNonBlankString(stock, "ai_brief", "");
            if (!aiBrief.isEmpty()) {
                LinearLayout briefCard = new LinearLayout(a);
                briefCard.setOrientation(LinearLayout.VERTICAL);
                briefCard.setBackgroundResource(cardBg);
                briefCard.setPadding(a.dp(18), a.dp(14), a.dp(18), a.dp(14));
                LinearLayout.LayoutParams bcp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                bcp.bottomMargin = a.dp(14);
                briefCard.setLayoutParams(bcp);

                TextView briefTitle = new TextView(a);
                briefTitle.setText("AI Brief");
                briefTitle.setTextSize(13);
                briefTitle.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                briefTitle.setTextColor(Color.parseColor("#D4AF37"));
                briefTitle.setPadding(0, 0, 0, a.dp(6));
                briefCard.addView(briefTitle);

                TextView briefContent = new TextView(a);
                briefContent.setText(aiBrief);
                briefContent.setTextSize(12);
                briefContent.setTextColor(Color.parseColor("#E8E8E8"));
                // Adds 2 dp of extra line spacing on top of the normal multiplier of 1.
                briefContent.setLineSpacing((float)a.dp(2), 1f);
                briefCard.addView(briefContent);
                a.contentContainer.addView(briefCard);
            }

            // ── Key Financials ──
            if (fundamentals != null && fundamentals.length() > 0) {
                LinearLayout finCard = new LinearLayout(a);
                finCard.setOrientation(LinearLayout.VERTICAL);
                finCard.setBackgroundResource(cardBg);
                finCard.setPadding(a.dp(18), a.dp(14), a.dp(18), a.dp(14));
                LinearLayout.LayoutParams fncp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                fncp.bottomMargin = a.dp(14);
                finCard.setLayoutParams(fncp);

                TextView finTitle = new TextView(a);
                finTitle.setText("Key Financials");
                finTitle.setTextSize(13);
                finTitle.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                finTitle.setTextColor(Color.parseColor("#D4AF37"));
                finTitle.setPadding(0, 0, 0, a.dp(8));
                finCard.addView(finTitle);

                // Market cap is divided by 1000 and given a B suffix, so 2500 shows as $2.5B. When
                // isFiniteNonZero rejects the value, the cell shows N/A.
                double marketCap = AppUtils.optFiniteDouble(fundamentals, "market_cap");
                // 2-column grid
                String[][] finRows = new String[][] {
                    {"ROE", AppUtils.formatDoubleOrNA(fundamentals, "roe", "%.2f%%")},
                    {"Gross Margin", AppUtils.formatDoubleOrNA(fundamentals, "gross_profit_ratio", "%.2f%%")},
                    {"Net Margin", AppUtils.formatDoubleOrNA(fundamentals, "net_profit_ratio", "%.2f%%")},
                    {"Revenue YoY", AppUtils.formatDoubleOrNA(fundamentals, "revenue_yoy", "%.2f%%")},
                    {"Quick Ratio", AppUtils.formatDoubleOrNA(fundamentals, "speed_ratio", "%.2f")},
                    {"Current Ratio", AppUtils.formatDoubleOrNA(fundamentals, "current_ratio", "%.2f")},
                    {"Debt Ratio", AppUtils.formatDoubleOrNA(fundamentals, "debt_ratio", "%.2f%%")},
                    {"EPS", AppUtils.formatDoubleOrNA(fundamentals, "eps", "$%.2f")},
                    {"Market Cap", AppUtils.isFiniteNonZero(marketCap)
                            ? String.format(Locale.US, "$%.1fB", marketCap / 1000) : "N/A"}
                };
                // Entries are laid out two per line. The nine entries give five lines, and the
                // break stops the last line after Market Cap at index 8.
                for (int fi = 0; fi < finRows.length; fi += 2) {
                    LinearLayout finLine = new LinearLayout(a);
                    finLine.setOrientation(LinearLayout.HORIZONTAL);
                    finLine.setPadding(0, a.dp(4), 0, a.dp(4));
                    for (int fj = 0; fj < 2; fj++) {
                        int fIdx = fi + fj;
                        if (fIdx >= finRows.length) break;
                        TextView lbl = new TextView(a);
                        lbl.setText(finRows[fIdx][0]); lbl.setTextSize(11);
                        lbl.setTextColor(Color.parseColor("#B0B0B0"));
                        // Label and value each take weight 1, so a full line splits into four
                        // equal columns.
                        lbl.setLayoutParams(new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                        finLine.addView(lbl);
                        TextView val = new TextView(a);
                        val.setText(finRows[fIdx][1]); val.setTextSize(11);
                        val.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                        val.setTextColor(Color.parseColor("#E8E8E8"));
                        val.setGravity(Gravity.RIGHT);
                        val.setLayoutParams(new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                        finLine.addView(val);
                    }
                    finCard.addView(finLine);
                }
                a.contentContainer.addView(finCard);
            }

            // ── Factor Breakdown ──
            {
                // ── Technical Radar ──
                TextView secTitleRadar = new TextView(a);
                // The radar title goes straight into the container, outside any card, so it sits
                // above either the chart or the empty-state card.
                secTitleRadar.setText("Technical Radar");
                secTitleRadar.setTextSize(16);
                secTitleRadar.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                secTitleRadar.setTextColor(Color.parseColor("#D4AF37"));
                secTitleRadar.setPadding(0, a.dp(16), 0, a.dp(8));
                a.contentContainer.addView(secTitleRadar);
                // Null entries are dropped, so the later getJSONObject calls on validFactors
                // always find objects.
                JSONArray factors = AppUtils.optNonEmptyArray(stock, "factor_breakdown");
                JSONArray validFactors = new JSONArray();
                for (int i = 0; factors != null && i < factors.length(); i++) {
                    JSONObject factor = factors.optJSONObject(i);
                    if (factor != null) validFactors.put(factor);
                }
                // With no usable factors, a section card built from null is added in place of the
                // chart and key.
                if (validFactors.length() == 0) {
                    a.contentContainer.addView(a.createSectionCard(
                        null));
                }

                if (validFactors.length() > 0) {
                    // WebView radar chart
                    StringBuilder radarPct = new StringBuilder();
                    StringBuilder radarLabels = new StringBuilder();
                    StringBuilder radarColors = new StringBuilder();
                    // Builds three parallel JavaScript array bodies in item order: percentiles,
                    // quoted names and colour strings. A comma goes before every item after the
                    // first.
                    for (int i = 0; i < validFactors.length(); i++) {
                        JSONObject fk = validFactors.getJSONObject(i);
                        if (i > 0) { radarPct.append(","); radarLabels.append(",");
                                     radarColors.append(",");}
                        double fkPct = AppUtils.optFiniteDouble(fk, "percentile");
                        // Locale.US keeps a dot as the decimal separator, so the numbers remain
                        // valid JavaScript. A NaN percentile becomes 0.0.
                        radarPct.append(String.format(Locale.US, "%.1f",
                                  Double.isNaN(fkPct) ? 0 : fkPct));
                        // JSONObject.quote wraps the name in double quotes and escapes quotes and
                        // backslashes, so such names still form valid string literals.
                        radarLabels.append(org.json.JSONObject.quote(
                                  AppUtils.optNonBlankString(fk, "name", "")));
                        // A missing strength defaults to Neutral and gets yellow. Any unrecognised
                        // label gets the light-red fallback.
                        String st = AppUtils.optNonBlankString(fk, "strength",
                            "Neutral");
                        if ("Strong".equals(st)) radarColors.append("'#FF4444'");
                        else if ("Positive".equals(st)) radarColors.append("'#4ECDC4'");
                        else if ("Neutral".equals(st)) radarColors.append("'#FFD93D'");
                        else if ("Negative".equals(st)) radarColors.append("'#FF9F43'");
                        else radarColors.append("'#FF6B6B'");
                    }
                    // The page draws on a canvas that is the window width by 340 CSS px and scaled
                    // by devicePixelRatio. It draws five rings, spokes, a gradient-filled data
                    // polygon, coloured edges, dots with translucent halos (colour plus '33'
                    // alpha), and a name and rounded percentage beyond each axis. Axes start at
                    // the top, at -PI/2, and step by 2PI/n. The radius is half the smaller side
                    // minus 55, so width 360 gives 170-55 = 115. A width under 10 uses 360, and
                    // later timed or resize redraws then pick up the measured width.
                    String radarJs = "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1.0,user-scalable=no'>"
                        + "<style>*{margin:0;padding:0;box-sizing:border-box}body{background:#0a0a0a;overflow:hidden}canvas{display:block}</style></head><body><canvas id='cv'></canvas><script>"
                        + "var data=[" + radarPct + "];var labels=[" + radarLabels + "];var colors=[" + radarColors + "];"
                        + "function draw(){var cv=document.getElementById('cv');var dpr=window.devicePixelRatio||1;var w=window.innerWidth||360;if(w<10)w=360;var h=340;cv.width=w*dpr;cv.height=h*dpr;cv.style.width=w+'px';cv.style.height=h+'px';var ctx=cv.getContext('2d');ctx.scale(dpr,dpr);var cx=w/2,cy=h/2,R=Math.min(w,h)/2-55;if(R<30)R=100;"
                        + "var n=" + validFactors.length() + ";"
                        + "for(var l=1;l<=5;l++){var r=R*l/5;ctx.beginPath();for(var i=0;i<n;i++){var a=-Math.PI/2+i*2*Math.PI/n;var x=cx+r*Math.cos(a),y=cy+r*Math.sin(a);if(i==0)ctx.moveTo(x,y);else ctx.lineTo(x,y);}ctx.closePath();ctx.strokeStyle=l==5?'rgba(212,175,55,0.35)':'rgba(255,255,255,0.1)';ctx.lineWidth=l==5?1.5:1;ctx.stroke();}"
                        + "for(var i=0;i<n;i++){var a=-Math.PI/2+i*2*Math.PI/n;ctx.beginPath();ctx.moveTo(cx,cy);ctx.lineTo(cx+R*Math.cos(a),cy+R*Math.sin(a));ctx.strokeStyle='rgba(255,255,255,0.12)';ctx.lineWidth=1;ctx.stroke();}"
                        + "var pts=[];ctx.beginPath();for(var i=0;i<n;i++){var a=-Math.PI/2+i*2*Math.PI/n;var v=Math.max(0,Math.min(100,data[i]||0))/100;var x=cx+R*v*Math.cos(a),y=cy+R*v*Math.sin(a);pts.push([x,y]);if(i==0)ctx.moveTo(x,y);else ctx.lineTo(x,y);}ctx.closePath();var g=ctx.createRadialGradient(cx,cy,0,cx,cy,R);g.addColorStop(0,'rgba(0,204,102,0.25)');g.addColorStop(0.5,'rgba(78,205,196,0.15)');g.addColorStop(1,'rgba(255,217,61,0.08)');ctx.fillStyle=g;ctx.fill();"
                        + "for(var i=0;i<n;i++){ctx.beginPath();ctx.moveTo(pts[i][0],pts[i][1]);ctx.lineTo(pts[(i+1)%n][0],pts[(i+1)%n][1]);ctx.strokeStyle=colors[i];ctx.lineWidth=2.5;ctx.stroke();}"
                        + "for(var i=0;i<n;i++){ctx.beginPath();ctx.arc(pts[i][0],pts[i][1],5,0,2*Math.PI);ctx.fillStyle=colors[i];ctx.fill();ctx.strokeStyle='#0a0a0a';ctx.lineWidth=2;ctx.stroke();ctx.beginPath();ctx.arc(pts[i][0],pts[i][1],9,0,2*Math.PI);ctx.fillStyle=colors[i]+'33';ctx.fill();}"
                        + "ctx.textAlign='center';ctx.textBaseline='middle';"
                        + "for(var i=0;i<n;i++){var a=-Math.PI/2+i*2*Math.PI/n;var lx=cx+(R+28)*Math.cos(a),ly=cy+(R+28)*Math.sin(a);ctx.fillStyle=colors[i];ctx.font='bold 10px sans-serif';ctx.fillText(labels[i],lx,ly-8);ctx.fillStyle='#fff';ctx.font='bold 14px sans-serif';ctx.fillText((data[i]||0).toFixed(0)+'%',lx,ly+8);}"
                        + "}window.onload=draw;"
                        + "setTimeout(draw,100);setTimeout(draw,300);setTimeout(draw,600);"
                        + "window.addEventListener('resize',draw);"
                        + "</script></body></html>";

                    // JavaScript has to be enabled because the chart exists only as canvas script.
                    // The page is loaded from a string with no base URL.
                    WebView radarWv = new WebView(a);
                    android.webkit.WebSettings wvSettings = radarWv.getSettings();
                    wvSettings.setJavaScriptEnabled(true);
                    LinearLayout.LayoutParams rwp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, a.dp(340));
                    radarWv.setLayoutParams(rwp);
                    radarWv.loadDataWithBaseURL(null, radarJs, "text/html", "utf-8", null);
                    a.contentContainer.addView(radarWv);

                    // Factor key (color legend + contribution details)
                    for (int i = 0; i < validFactors.length(); i++) {
                        JSONObject f = validFactors.getJSONObject(i);
                        String fName = AppUtils.optNonBlankString(f, "name", "");
                        String fStrength = AppUtils.optNonBlankString(f, "strength", "Neutral");
                        double fContrib = AppUtils.optFiniteDouble(f, "contribution");
                        if (Double.isNaN(fContrib)) fContrib = 0.0;
                        double fPct = AppUtils.optFiniteDouble(f, "percentile");
                        if (Double.isNaN(fPct)) fPct = 0.0;
                        LinearLayout keyRow = new LinearLayout(a);
                        keyRow.setOrientation(LinearLayout.HORIZONTAL);
                        keyRow.setPadding(a.dp(4), a.dp(6), a.dp(4), a.dp(6));
                        TextView tvFName = new TextView(a);
                        tvFName.setText(fName);
                        tvFName.setTextSize(12);
                        tvFName.setTextColor(Color.parseColor("#FFFFFF"));
                        tvFName.setLayoutParams(new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                        keyRow.addView(tvFName);
                        TextView tvFStag = new TextView(a);
                        tvFStag.setText(fStrength);
                        tvFStag.setTextSize(10);
                        // Strength colours repeat the chart mapping, so each row's tag matches its
                        // axis colour.
                        tvFStag.setTextColor("Strong".equals(fStrength) ? Color.parseColor("#FF4444")
                            : "Positive".equals(fStrength) ? Color.parseColor("#4ECDC4")
                            : "Neutral".equals(fStrength) ? Color.parseColor("#FFD93D")
                            : "Negative".equals(fStrength) ? Color.parseColor("#FF9F43")
                            : Color.parseColor("#FF6B6B"));
                        keyRow.addView(tvFStag);

                        // Percentile
                        TextView tvPct = new TextView(a);
                        // The percentile is rounded to a whole number, so 87.6 shows as 88%.
                        tvPct.setText(String.format(Locale.US, "%.0f%%", fPct)); tvPct.setTextSize(11);
                        tvPct.setTextColor(Color.parseColor("#AAAAAA"));
                        tvPct.setPadding(a.dp(8), 0, 0, 0); keyRow.addView(tvPct);
                        // Contribution value
                        TextView tvContrib = new TextView(a);
                        String contribDisp = AppUtils.optNonBlankString(f, "display_value", "");
                        int contribColor;
                        // There are three cases. A zero contribution with a display_value other
                        // than N/A shows that text in light grey. A zero with no usable text shows
                        // grey N/A. A nonzero value shows three decimals, so 0.0456 becomes +0.046
                        // and -0.02 becomes -0.020. A missing contribution was set to 0 above, so
                        // it takes one of the first two paths.
                        if (fContrib == 0.0 && contribDisp.length() > 0
                            && !"N/A".equals(contribDisp)) {
                            contribColor = Color.parseColor("#E8E8E8");
                        } else if (fContrib == 0.0) {
                            contribColor = Color.parseColor("#888888");
                            contribDisp = "N/A";
                        } else {
                            contribColor = fContrib >= 0 ? Color.parseColor("#FF4444") : Color.parseColor("#FF6B6B");
                            contribDisp = fContrib >= 0 ? String.format(Locale.US, "+%.3f", fContrib) : String.format(Locale.US, "%.3f", fContrib);
                        }
                        tvContrib.setText(contribDisp); tvContrib.setTextSize(11);
                        tvContrib.setTextColor(contribColor); tvContrib.setPadding(a.dp(8), 0, 0, 0);
                        keyRow.addView(tvContrib);
                        a.contentContainer.addView(keyRow);
                    }

                }
            }

            // ── Technical Details ──
            if (signals != null && (signals.has("amihud_20d") || signals.has("vol_20d_neg") ||
                                    signals.has("log_mktcap") || signals.has("speed_ratio") ||
                                    signals.has("mom_6m"))) {
                LinearLayout techCard = new LinearLayout(a);
                techCard.setOrientation(LinearLayout.VERTICAL);
                techCard.setBackgroundResource(cardBg);
                techCard.setPadding(a.dp(18), a.dp(16), a.dp(18), a.dp(16));
                LinearLayout.LayoutParams tcp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                tcp.bottomMargin = a.dp(14);
                techCard.setLayoutParams(tcp);
                a.addSectionTitle(techCard, "Technical Details");

                double amihud = AppUtils.optFiniteDouble(signals, "amihud_20d");
                double volNeg = AppUtils.optFiniteDouble(signals, "vol_20d_neg");
                double logMktcap = AppUtils.optFiniteDouble(signals, "log_mktcap");
                double speedRatio = AppUtils.optFiniteDouble(signals, "speed_ratio");
                double mom6m = AppUtils.optFiniteDouble(signals, "mom_6m");
                // Each row passes a condition and a tag to addChangeRow. A NaN value makes every
                // comparison false, so an absent amihud_20d passes false.
                a.addChangeRow(techCard, "Amihud 20D",
                    StockDetailActivity.formatNumber(amihud, "%.3f"), amihud < 0, "Low Liquidity");
                a.addChangeRow(techCard, "Vol 20D Neg",
                    StockDetailActivity.formatNumber(volNeg, "%.1f"), volNeg < 0,
                    "Vol Declining");
                a.addChangeRow(techCard, "Log MktCap",
                    StockDetailActivity.formatNumber(logMktcap, "%.3f"), true,
                    logMktcap > 2.0 ? "Large Cap" : "Mid Cap");
                a.addChangeRow(techCard, "Speed Ratio",
                    StockDetailActivity.formatNumber(speedRatio, "%.3f"), speedRatio > 1.0,
                    "Upward Speed");
                a.addChangeRow(techCard, "Mom 6M",
                    StockDetailActivity.formatNumber(mom6m, "%.1f"), mom6m > 0, "Uptrend");
                a.contentContainer.addView(techCard);
            }

            // ── Risk & Position ──
            {
                // These use plain optDouble with a default of 0, unlike the finite-value helper
                // used elsewhere.
                double riskRef = stock.optDouble("risk_reference", 0);
                double riskRefPct = stock.optDouble("risk_reference_pct", 0);
                double posRef = stock.optDouble("position_reference", 0);
                int daysWeek = AppUtils.optIntValue(stock, "shelf_life_days", 0);

                LinearLayout riskCard = new LinearLayout(a);
                riskCard.setOrientation(LinearLayout.VERTICAL);
                riskCard.setBackgroundResource(cardBg);
                riskCard.setPadding(a.dp(18), a.dp(16), a.dp(18), a.dp(16));
                LinearLayout.LayoutParams rcp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                rcp.bottomMargin = a.dp(14);
                riskCard.setLayoutParams(rcp);
                a.addSectionTitle(riskCard, "Risk & Position");

                if (riskRef > 0) {
                    a.addInfoRow(riskCard, "Risk Reference", String.format("$%.2f (%.1f%%)", riskRef, -riskRefPct));
                }
                if (posRef > 0) {
                    a.addInfoRow(riskCard, "Position Reference", String.format("%.0f%%", posRef * 100));
                }
                // Data Validity prefers lifecycle_text, then shelf_life_days as "N days", then
                // N/A. For example, no text with 5 days shows "5 days", and 0 days shows N/A.
                String lifecycle = AppUtils.optNonBlankString(
                    stock, "lifecycle_text", "");
                a.addInfoRow(riskCard, "Data Validity",
                    !lifecycle.isEmpty() ? lifecycle :
                        daysWeek > 0 ? daysWeek + " days" : "N/A");
                a.contentContainer.addView(riskCard);
            }

            // ── Factor Guide ──
            {
                LinearLayout guideCard = new LinearLayout(a);
                guideCard.setOrientation(LinearLayout.VERTICAL);
                guideCard.setBackgroundResource(cardBg);
                guideCard.setPadding(a.dp(18), a.dp(14), a.dp(18), a.dp(14));
                LinearLayout.LayoutParams gcp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                gcp.bottomMargin = a.dp(14);
                guideCard.setLayoutParams(gcp);

                TextView guideTitle = new TextView(a);
                guideTitle.setText("Factor Guide");
                guideTitle.setTextSize(13);
                guideTitle.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                guideTitle.setTextColor(Color.parseColor("#D4AF37"));
                guideTitle.setPadding(0, 0, 0, a.dp(8));
                guideCard.addView(guideTitle);

                // Static explanatory text, the same for every stock. Each pair is a bold label
                // followed by a smaller description.
                String[][] guides = new String[][] {
                    {"Liquidity", "Amihud illiquidity measure. Lower values indicate more liquid, tradable stocks."},
                    {"Low Volatility", "20-day return volatility. Lower values indicate smaller recent price swings."},
                    {"Market Cap", "Log market capitalization. Larger companies tend to be more stable and less volatile."},
                    {"Financial Health", "Quick ratio measuring short-term liquidity. Higher values indicate stronger financial position."},
                    {"Momentum", "6-month price momentum. Higher momentum indicates sustained upward price trends."}
                };
                for (String[] g : guides) {
                    TextView fLabel = new TextView(a);
                    fLabel.setText(g[0]); fLabel.setTextSize(11);
                    fLabel.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                    fLabel.setTextColor(Color.parseColor("#E8E8E8"));
                    fLabel.setPadding(0, a.dp(4), 0, 0);
                    guideCard.addView(fLabel);
                    TextView fDesc = new TextView(a);
                    fDesc.setText(g[1]); fDesc.setTextSize(10);
                    fDesc.setTextColor(Color.parseColor("#B0B0B0"));
                    fDesc.setLineSpacing((float)a.dp(1), 1f);
                    guideCard.addView(fDesc);
                }
                a.contentContainer.addView(guideCard);
            }

            // ── Price Alert ──
            {
                // Code and price are captured when the screen is built and handed to the
                // listeners. The price is whatever optFiniteDouble returned then, not a live
                // value.
                final String stockCode = a.stockCode;
                final double stockPrice = AppUtils.optFiniteDouble(stock, "price");
                Button alertBtn = new Button(a);
                alertBtn.setText("Set Price Alert");
                alertBtn.setTextSize(12);
                alertBtn.setTextColor(Color.parseColor("#D4AF37"));
                alertBtn.setBackgroundResource(cardBg);
                alertBtn.setPadding(a.dp(18), a.dp(12), a.dp(18), a.dp(12));
                LinearLayout.LayoutParams abp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                abp.bottomMargin = a.dp(14);
                alertBtn.setLayoutParams(abp);
                alertBtn.setOnClickListener(new PriceAlertListener(a, stockCode, stockPrice));
                a.contentContainer.addView(alertBtn);

                // ── What If Calculator button ──
                Button wifBtn = new Button(a);
                wifBtn.setText("What If Calculator");
                wifBtn.setTextSize(12);
                wifBtn.setTextColor(Color.parseColor("#D4AF37"));
                wifBtn.setBackgroundResource(cardBg);
                wifBtn.setPadding(a.dp(18), a.dp(12), a.dp(18), a.dp(12));
                LinearLayout.LayoutParams wbp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                wbp.topMargin = a.dp(8); wbp.bottomMargin = a.dp(14);
                wifBtn.setLayoutParams(wbp);
                // The calculator listener receives the stock code and selector 0; its behaviour
                // lives in DetailClickListener.
                wifBtn.setOnClickListener(new DetailClickListener(a, stockCode, 0));
                a.contentContainer.addView(wifBtn);
            }

            // ── Fundamentals ──
            if (fundamentals != null && fundamentals.length() > 0) {
                LinearLayout fundCard = new LinearLayout(a);
                fundCard.setOrientation(LinearLayout.VERTICAL);
                fundCard.setBackgroundResource(cardBg);
                fundCard.setPadding(a.dp(18), a.dp(16), a.dp(18), a.dp(16));
                LinearLayout.LayoutParams fcp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                fcp.bottomMargin = a.dp(14);
                fundCard.setLayoutParams(fcp);
                a.addSectionTitle(fundCard, "Fundamentals");
                // Each row appears only when its key exists. A present key is still formatted by
                // formatDoubleOrNA.
                if (fundamentals.has("per"))
                    a.addInfoRow(fundCard, "P/E Ratio",
                        AppUtils.formatDoubleOrNA(fundamentals, "per", "%.2f"));
                if (fundamentals.has("pbr"))
                    a.addInfoRow(fundCard, "P/B Ratio",
                        AppUtils.formatDoubleOrNA(fundamentals, "pbr", "%.2f"));
                if (fundamentals.has("roe"))
                    a.addInfoRow(fundCard, "ROE",
                        AppUtils.formatDoubleOrNA(fundamentals, "roe", "%.2f%%"));
                if (fundamentals.has("debt_ratio"))
                    a.addInfoRow(fundCard, "Debt Ratio", AppUtils.formatDoubleOrNA(fundamentals, "debt_ratio", "%.2f%%"));
                if (fundamentals.has("eps"))
                    a.addInfoRow(fundCard, "EPS",
                        AppUtils.formatDoubleOrNA(fundamentals, "eps", "%.2f"));
                if (fundamentals.has("earnings_yield"))
                    a.addInfoRow(fundCard, "Earnings Yield", AppUtils.formatDoubleOrNA(fundamentals, "earnings_yield", "%.2f%%"));
                // foreign_rate is read from the stock object, not from fundamentals. It is shown
                // only when above zero, so a NaN or zero value adds no row.
                double foreignRate = AppUtils.optFiniteDouble(stock, "foreign_rate");
                if (foreignRate > 0)
                    a.addInfoRow(fundCard, "Foreign Holdings",
                        String.format("%.2f%%", foreignRate));
                a.contentContainer.addView(fundCard);
            }

        }
        // Runs after every card has been appended. It uses the response's code and falls back to
        // the activity's stockCode when the code is blank.
        new StockDetailLoader(a, 1).execute(new String[]{
                AppUtils.optNonBlankString(stock, "code", a.stockCode)});
    }

    /**
     * Builds the header with "Name(CODE)", the price and the change percentage. It also sets
     * displayName, refreshes the favourite button, and hands the price and change views to the
     * activity as subtitleText and headerText.
     */
    private void refreshHeaderPriceCard() {
        StockDetailActivity a = activity;
        final JSONObject marketData = stockData;

        int cardBg = a.getResources().getIdentifier(
            "card_bg_gold", "drawable", a.getPackageName());
        LinearLayout nameCard = new LinearLayout(a);
        nameCard.setOrientation(LinearLayout.VERTICAL);
        nameCard.setBackgroundResource(cardBg);
        nameCard.setPadding(a.dp(18), a.dp(16), a.dp(18), a.dp(16));
        LinearLayout.LayoutParams ncp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        ncp.bottomMargin = a.dp(14);
        nameCard.setLayoutParams(ncp);

        // Stock name + code
        TextView nameTv = new TextView(a);
        // The code falls back to the activity's stockCode, and the name falls back to the code, so
        // displayName is set in every case.
        String code = AppUtils.optNonBlankString(
            marketData, "code", a.stockCode);
        a.displayName = AppUtils.optNonBlankString(
            marketData, "name", code);
        // Shows "Name(CODE)" only when a distinct name exists; otherwise it shows just the code.
        nameTv.setText(!a.displayName.equals(code)
            ? a.displayName + "(" + code + ")" : code);
        // Called after displayName is assigned, so the refresh runs with the name from this
        // response.
        a.refreshFavoriteButton();
        nameTv.setTextSize(18);
        nameTv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        nameTv.setTextColor(Color.parseColor("#E8C547"));
        nameCard.addView(nameTv);

        // Price row
        LinearLayout priceRow = new LinearLayout(a);
        priceRow.setOrientation(LinearLayout.HORIZONTAL);
        priceRow.setGravity(Gravity.CENTER_VERTICAL);
        priceRow.setPadding(0, a.dp(2), 0, 0);
        double price = AppUtils.optFiniteDouble(marketData, "price");
        double chg = AppUtils.optFiniteDouble(
            marketData, "change_pct");
        // Bright green for zero or positive change, bright red for negative, light grey when the
        // change is missing. Price and change share the colour.
        int pColor = !Double.isNaN(chg)
            ? (chg >= 0 ? 0xFF00FF00 : 0xFFFF0000)
            : 0xFFE8E8E8;
        TextView priceTv = new TextView(a);
        // A zero, negative or missing price shows "--".
        priceTv.setText(Double.isNaN(price) || price <= 0 ? "--"
            : String.format(Locale.US, "%.2f", price));
        priceTv.setTextSize(24);
        priceTv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        priceTv.setTextColor(pColor);
        priceRow.addView(priceTv);
        a.subtitleText = priceTv;
        TextView chgTv = new TextView(a);
        // %.2f adds no plus sign, so +1.5 shows as 1.50% and -1.5 as -1.50%. A missing change
        // gives empty text.
        chgTv.setText(Double.isNaN(chg) ? ""
            : String.format(Locale.US, "  %.2f%%", chg));
        chgTv.setTextSize(14);
        chgTv.setTextColor(pColor);
        priceRow.addView(chgTv);
        a.headerText = chgTv;

        nameCard.addView(priceRow);
        a.contentContainer.addView(nameCard);
    }

    /**
     * Same header as the price variant, with four differences: a [market] prefix, softer green and
     * red, an explicit + on gains, and the whole card hidden in landscape.
     */
    private void refreshHeaderNameCard() throws JSONException {
        StockDetailActivity a = activity;
        final JSONObject marketData = stockData;
{
            // Orientation is read once at build time; the card's visibility is not updated here if
            // the orientation later changes.
            boolean isLandscape = a.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;

            int cardBg = a.getResources().getIdentifier(
                "card_bg_gold", "drawable", a.getPackageName());
            LinearLayout nameCard = new LinearLayout(a);
            nameCard.setOrientation(LinearLayout.VERTICAL);
            nameCard.setBackgroundResource(cardBg);
            nameCard.setPadding(a.dp(18), a.dp(16), a.dp(18), a.dp(16));
            LinearLayout.LayoutParams ncp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            ncp.bottomMargin = a.dp(14);
            nameCard.setLayoutParams(ncp);

            // Stock name + code
            String code = AppUtils.optNonBlankString(
                marketData, "code", a.stockCode);
            a.displayName = AppUtils.optNonBlankString(
                marketData, "name", code);
            a.refreshFavoriteButton();
            TextView nameTv = new TextView(a);
            // The name-plus-code text is built before the market tag is considered, so the tag
            // always comes first.
            String nameDisplay = a.displayName.equals(code)
                ? code : a.displayName + "(" + code + ")";
            // Add market tag from response
            String mktName = AppUtils.optNonBlankString(marketData,
                "market_name", "");
            if (!mktName.isEmpty()) {
                // Example: market_name X with name N and code C gives "[X] N(C)". A blank
                // market_name leaves "N(C)".
                nameDisplay = "[" + mktName + "] " + nameDisplay;
            }
            nameTv.setText(nameDisplay);
            nameTv.setTextSize(18);
            nameTv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            nameTv.setTextColor(Color.parseColor("#E8C547"));
            nameCard.addView(nameTv);

            // Price row
            LinearLayout priceRow = new LinearLayout(a);
            priceRow.setOrientation(LinearLayout.HORIZONTAL);
            priceRow.setGravity(Gravity.CENTER_VERTICAL);
            priceRow.setPadding(0, a.dp(2), 0, 0);
            double price = AppUtils.optFiniteDouble(marketData, "price");
            double chg = AppUtils.optFiniteDouble(
                marketData, "change_pct");
            // Zero or positive change is green and negative is red. A missing change leaves both
            // texts light grey.
            int pColor = !Double.isNaN(chg)
                ? (chg >= 0 ? 0xFF00CC66 : 0xFFFF4444)
                : 0xFFE8E8E8;
            TextView priceTv = new TextView(a);
            priceTv.setText(Double.isNaN(price) || price <= 0 ? "--"
                : String.format(Locale.US, "%.2f", price));
            priceTv.setTextSize(24);
            priceTv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            priceTv.setTextColor(pColor);
            priceRow.addView(priceTv);
            a.subtitleText = priceTv;
            TextView chgTv = new TextView(a);
            // %+.2f always prints a sign, so 1.5 shows as +1.50% and -1.5 as -1.50%.
            chgTv.setText(Double.isNaN(chg) ? ""
                : String.format(Locale.US, "  %+.2f%%", chg));
            chgTv.setTextSize(14);
            chgTv.setTextColor(pColor);
            priceRow.addView(chgTv);
            a.headerText = chgTv;

            nameCard.addView(priceRow);
            // Hide price card entirely in landscape
            if (isLandscape) nameCard.setVisibility(View.GONE);
            a.contentContainer.addView(nameCard);
        }
    }
}
