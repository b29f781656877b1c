/*
 * Shows an AI debate analysis for a ticker taken from the code extra, once the user is logged in.
 * When logged out, onResume shows a login dialog once and finishes the activity on the next
 * logged-out resume. Otherwise it starts a FetchTask with index 2 and the code, guarded by
 * dataLoaded so this happens at most once per instance. renderAnalysis turns one JSON object into
 * views appended to container: a price and verdict card, an optional summary card, one card per
 * agent from buildAgentCard, a table of technical metrics and a closing disclaimer. Colors and
 * backgrounds are looked up by resource name.
 */
package com.norteno.monitor;

import app.ui.BaseActivity;
import app.ui.AppUtils;
import app.ui.ClickActionListener;
import app.ui.DebateCancelListener;
import app.ui.DebateDialogClickListener;
import app.ui.FetchTask;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DebateActivity extends BaseActivity {
    public static final int DEFAULT_VALUE = 0;
    public String code;

    public LinearLayout container;
    public ProgressBar progressBar;
    /**
     * Set to true just before the fetch starts, so later resumes neither fetch again nor append a
     * second set of cards to container.
     */
    public boolean dataLoaded = false;
    /**
     * Records that the login dialog was shown; a second logged-out resume finishes the activity
     * instead of showing it again.
     */
    public boolean dialogShown = false;

    /**
     * An unknown color name gives id 0, and getColor then throws Resources.NotFoundException;
     * inside renderAnalysis that ends rendering through its catch.
     */
    public final int resolveColor(String name) {
        int id = getResources().getIdentifier(name, "color", getPackageName());
        return getResources().getColor(id);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("activity_debate", "layout", getPackageName()));

        code = getIntent().getStringExtra("code");
        // Without a code extra the screen uses "AAPL".
        if (code == null) code = "AAPL";

        TextView tvTitle = (TextView) findViewById(getResources().getIdentifier("tvTitle", "id", getPackageName()));
        tvTitle.setText("AI Debate: " + code);

        findViewById(getResources().getIdentifier("btnBack", "id", getPackageName())).setOnClickListener(new ClickActionListener(this, 2));

        container = (LinearLayout) findViewById(getResources().getIdentifier("container", "id", getPackageName()));
        progressBar = (ProgressBar) findViewById(getResources().getIdentifier("progressBar", "id", getPackageName()));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Once the fetch has been started, further resumes do nothing.
        if (dataLoaded) return; // Already loaded

        // Check login
        if (!AppUtils.isLoggedIn(this)) {
            // dialogShown is flipped before show(), so if the user comes back here still logged
            // out, the second pass finishes instead of prompting again.
            if (!dialogShown) {
                dialogShown = true;
                new AlertDialog.Builder(this)
                    .setTitle(2131362062)
                    .setMessage(2131362061)
                    .setPositiveButton(2131361793, new DebateDialogClickListener(this, 0))
                    .setNegativeButton(2131361869, new DebateDialogClickListener(this, 1))
                    .setOnCancelListener(new DebateCancelListener(this))
                    .show();
            } else {
                // User already dismissed dialog, just finish
                finish();
            }
            return;
        }

        // Logged in -> load data
        dataLoaded = true;
        progressBar.setVisibility(View.VISIBLE);
        // The ticker is passed as the task's single argument.
        new FetchTask(this, 2).execute(new String[]{code});
    }

    public void onBackClick(View v) {
        finish();
    }





    /**
     * Same density scaling as the other screens, truncated: dp(16) at density 1.5 gives 24.
     */
    public final int dp(int px) { return (int)(px * getResources().getDisplayMetrics().density); }

    /**
     * Every optX call falls back to a default, so missing fields give "", 0 or null instead of
     * throwing, and null sections are skipped. The local code shadows the field and is what the
     * price header shows.
     */
    public final void renderAnalysis(org.json.JSONObject a) {
        // Any exception stops rendering and is only printed; views already added to container stay
        // on screen.
        try {
            String code = a.optString("code", "");
            double price = a.optDouble("price", 0);
            org.json.JSONObject consensus = a.optJSONObject("consensus");
            org.json.JSONArray agents = a.optJSONArray("agents");
            org.json.JSONObject technical = a.optJSONObject("technical");

            // Price header
            LinearLayout ph = new LinearLayout(this);
            ph.setOrientation(LinearLayout.VERTICAL);
            ph.setBackgroundResource(getResources().getIdentifier("card_bg", "drawable", getPackageName()));
            ph.setPadding(dp(16), dp(16), dp(16), dp(16));
            LinearLayout.LayoutParams phP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            phP.bottomMargin = dp(12);
            ph.setLayoutParams(phP);

            TextView tvPrice = new TextView(this);
            // The price is shown with two decimals: 187.456 becomes "$187.46", and a missing price
            // shows "$0.00".
            tvPrice.setText(code + "  $" + String.format("%.2f", price));
            tvPrice.setTextSize(20); tvPrice.setTypeface(Typeface.DEFAULT_BOLD);
            tvPrice.setTextColor(resolveColor("text_primary"));
            ph.addView(tvPrice);

            // Shows whether an LLM or the rule engine answered
            String engine = a.optString("engine", "rules");
            TextView tvEngine = new TextView(this);
            // Only the exact value "llm" picks the LLM label; any other value, including the
            // "rules" default for a missing field, shows the rule-based label.
            if ("llm".equals(engine)) {
                tvEngine.setText("\uD83E\uDD16 AI Analysis (LLM)");
                tvEngine.setTextColor(0xFF00CC66);
            } else {
                tvEngine.setText("\uD83D\uDCCA Rule-based Analysis");
                tvEngine.setTextColor(0xFFD4AF37);
            }
            tvEngine.setTextSize(11);
            tvEngine.setPadding(0, dp(2), 0, dp(2));
            ph.addView(tvEngine);

            // Consensus
            if (consensus != null) {
                String verdict = consensus.optString("verdict", "NEUTRAL");
                // Vote counts and score default to 0. Any verdict other than BULLISH or BEARISH,
                // including the NEUTRAL default, is drawn in gold.
                int bull = consensus.optInt("bullish", 0), neut = consensus.optInt("neutral", 0), bear = consensus.optInt("bearish", 0);
                double score = consensus.optDouble("score", 0);
                TextView tvVerdict = new TextView(this);
                int verdictColor = verdict.equals("BULLISH") ? resolveColor("price_up") : verdict.equals("BEARISH") ? resolveColor("price_down") : resolveColor("gold_primary");
                tvVerdict.setText(verdict + "  (score " + String.format("%.2f", score) + ")");
                tvVerdict.setTextSize(24); tvVerdict.setTypeface(Typeface.DEFAULT_BOLD);
                tvVerdict.setTextColor(verdictColor); tvVerdict.setPadding(0, dp(6), 0, dp(4));
                ph.addView(tvVerdict);
                TextView tvVotes = new TextView(this);
                tvVotes.setText(bull + " Bullish  |  " + neut + " Neutral  |  " + bear + " Bearish");
                tvVotes.setTextSize(11); tvVotes.setTextColor(resolveColor("text_gray"));
                ph.addView(tvVotes);
            }
            // The header card is added even without consensus, and then holds only the price and
            // engine lines.
            container.addView(ph);

            // ═══ Structured summary ═══
            org.json.JSONObject structure = a.optJSONObject("structure");
            if (structure != null) {
                // A Chinese device locale reads summary_zh and every other locale reads summary;
                // an empty result leaves out the whole summary card.
                String lang = getResources().getConfiguration().locale.getLanguage();
                String summary = structure.optString("zh".equals(lang) ? "summary_zh" : "summary", "");
                if (!summary.isEmpty()) {
                    LinearLayout sc = new LinearLayout(this);
                    sc.setOrientation(LinearLayout.VERTICAL);
                    sc.setBackgroundResource(getResources().getIdentifier("card_bg", "drawable", getPackageName()));
                    sc.setPadding(dp(14), dp(12), dp(14), dp(12));
                    LinearLayout.LayoutParams scP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    scP.bottomMargin = dp(8);
                    sc.setLayoutParams(scP);

                    TextView tvSumTitle = new TextView(this);
                    tvSumTitle.setText(2131362063);
                    tvSumTitle.setTextSize(13); tvSumTitle.setTypeface(Typeface.DEFAULT_BOLD);
                    tvSumTitle.setTextColor(resolveColor("gold_primary"));
                    sc.addView(tvSumTitle);

                    TextView tvSum = new TextView(this);
                    tvSum.setText(summary); tvSum.setTextSize(11);
                    tvSum.setTextColor(resolveColor("text_gray")); tvSum.setPadding(0, dp(4), 0, 0);
                    sc.addView(tvSum);

                    container.addView(sc);
                }
            }

            // Agent cards
            if (agents != null) {
                // Agent cards are appended in array order; getJSONObject throws on a non-object
                // entry, and the outer catch then keeps only the cards added so far.
                for (int i = 0; i < agents.length(); i++) container.addView(buildAgentCard(agents.getJSONObject(i)));
            }

            // Technical metrics
            if (technical != null) {
                TextView tvSec = new TextView(this);
                tvSec.setText("Technical Snapshot"); tvSec.setTextSize(13);
                tvSec.setTypeface(Typeface.DEFAULT_BOLD);
                tvSec.setTextColor(resolveColor("gold_primary")); tvSec.setPadding(0, dp(16), 0, dp(8));
                container.addView(tvSec);

                LinearLayout tc = new LinearLayout(this);
                tc.setOrientation(LinearLayout.VERTICAL);
                tc.setBackgroundResource(getResources().getIdentifier("card_bg", "drawable", getPackageName()));
                tc.setPadding(dp(14), dp(12), dp(14), dp(12));

                // Each pair maps a display label to its key in technical, and this array's order
                // is the row order.
                String[][] mets = {{"MA5","ma5"},{"MA20","ma20"},{"MA50","ma50"},{"1D","r1d"},{"5D","r5d"},{"20D","r20d"},{"6M","r6m"},{"RSI(14)","rsi14"},{"Volatility","vol20"},{"Vol Ratio","vol_ratio"},{"52W High","hi52"},{"52W Low","lo52"}};
                for (String[] m : mets) {
                    double val = technical.optDouble(m[1], 0);
                    // Labels ending in D or M (the returns 1D to 6M) are shown as signed one-decimal
                    // percentages, colored by sign. With label 5D, 2.34 gives "+2.3%" in price_up,
                    // -0.5 gives "-0.5%" in price_down, and 0 gives "+0.0%" in text_gray. Other
                    // labels, the MA prices among them, use two decimals in text_primary, and a
                    // missing key reads as 0.
                    String txt = (m[0].endsWith("D") || m[0].endsWith("M")) ? String.format("%+.1f%%", val) : String.format("%.2f", val);
                    int c = (m[0].endsWith("D") || m[0].endsWith("M")) ? (val > 0 ? resolveColor("price_up") : val < 0 ? resolveColor("price_down") : resolveColor("text_gray")) : resolveColor("text_primary");
                    // RSI overrides both format and color: one decimal, price_down above 70 and
                    // price_up below 30. So 75 shows "75.0" in price_down, while exactly 70 or 30
                    // stays text_primary.
                    if (m[0].equals("RSI(14)")) { txt = String.format("%.1f", val); c = val > 70 ? resolveColor("price_down") : val < 30 ? resolveColor("price_up") : resolveColor("text_primary"); }
                    LinearLayout row = new LinearLayout(this);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setPadding(0, dp(3), 0, dp(3));
                    TextView tvN = new TextView(this); tvN.setText(m[0]); tvN.setTextSize(11); tvN.setTextColor(resolveColor("text_gray"));
                    // Width 0 with weight 1 lets the name take all remaining width, which pushes
                    // the value to the right edge.
                    tvN.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); row.addView(tvN);
                    TextView tvV = new TextView(this); tvV.setText(txt); tvV.setTextSize(11); tvV.setTypeface(Typeface.DEFAULT_BOLD); tvV.setTextColor(c);
                    row.addView(tvV); tc.addView(row);
                }
                container.addView(tc);
            }

            TextView tvD = new TextView(this);
            tvD.setText("\nAI debate is generated from quantitative factors and technical indicators. Not investment advice.");
            tvD.setTextSize(9); tvD.setTextColor(resolveColor("text_dark_gray")); tvD.setPadding(0, dp(8), 0, dp(20));
            container.addView(tvD);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The card is returned even if filling it throws, so it may be partial or hold only its
     * background.
     */
    public final LinearLayout buildAgentCard(org.json.JSONObject a) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(getResources().getIdentifier("card_bg", "drawable", getPackageName()));
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams cP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cP.bottomMargin = dp(8);
        card.setLayoutParams(cP);
        try {
            String emoji = a.optString("emoji", "");
            String name = a.optString("agent", "");
            String vote = a.optString("vote", "NEUTRAL");
            LinearLayout hdr = new LinearLayout(this);
            hdr.setOrientation(LinearLayout.HORIZONTAL);
            hdr.setGravity(Gravity.CENTER_VERTICAL);
            TextView tvN = new TextView(this);
            tvN.setText(emoji + "  " + name); tvN.setTextSize(13);
            tvN.setTypeface(Typeface.DEFAULT_BOLD);
            tvN.setTextColor(resolveColor("text_primary")); tvN.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            hdr.addView(tvN);
            TextView tvV = new TextView(this);
            // Uses the same vote color rule as the consensus verdict.
            int vc = vote.equals("BULLISH") ? resolveColor("price_up") : vote.equals("BEARISH") ? resolveColor("price_down") : resolveColor("gold_primary");
            tvV.setText(vote); tvV.setTextSize(12); tvV.setTypeface(Typeface.DEFAULT_BOLD); tvV.setTextColor(vc); tvV.setPadding(dp(10), dp(3), dp(10), dp(3));
            hdr.addView(tvV);
            card.addView(hdr);
            org.json.JSONArray reasons = a.optJSONArray("reasons");
            StringBuilder debateContext = new StringBuilder();
            // Uses the activity's code field from the intent, not the code in the JSON. For
            // example, "AI Debate AAPL | Name | BULLISH" is followed by one "\n- reason" line per
            // reason.
            debateContext.append("AI Debate ").append(this.code).append(" | ").append(name).append(" | ").append(vote);
            if (reasons != null) {
                for (int i = 0; i < reasons.length(); i++) {
                    TextView tvR = new TextView(this);
                    tvR.setText("•  " + reasons.optString(i)); tvR.setTextSize(11);
                    tvR.setTextColor(resolveColor("text_gray")); tvR.setPadding(0, dp(4), 0, 0);
                    card.addView(tvR);
                    debateContext.append("\n- ").append(reasons.optString(i));
                }
            }
            // The report link is added last and receives the full text built up from all reasons.
            card.addView(AppUtils.createReportLink(this, debateContext.toString()));
        } catch (Exception e) { e.printStackTrace(); }
        return card;
    }
}
