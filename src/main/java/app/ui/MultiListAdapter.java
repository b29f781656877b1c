/*
 * Backs a ListView that shows one of three row kinds, chosen once by the mode passed to the
 * constructor: ranked stock candidates, ETF quotes, or plain text messages. The host activity must
 * be the one that matches the mode (CandidatesActivity, EtfActivity or MessageActivity), because
 * getView casts it to inflate the row layout and to look up view ids by name at run time.
 * Candidate and message rows cache their child views in a holder stored as the row's tag, so
 * recycled rows skip the lookups. ETF rows look up their child views on every call. Count, item
 * and id are the same for every mode and come straight from the shared list.
 */
package app.ui;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norteno.monitor.CandidatesActivity;
import com.norteno.monitor.EtfActivity;
import com.norteno.monitor.MessageActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Every row kind is built in getView, and the other adapter methods only index into items.
 */
public final class MultiListAdapter extends BaseAdapter {
    // 0: candidates, 1: ETFs, anything else: messages
    public final int mode;
    /**
     * The type getView casts this to depends on mode, and a host of another type throws
     * ClassCastException when rows are built.
     */
    public final BaseActivity host;
    /**
     * The list is kept by reference and only read here, so it reflects whatever the owner puts in
     * it. Its elements must be Candidate, StockQuote or TextHolder to match the mode.
     */
    public final ArrayList items;

    public MultiListAdapter(BaseActivity host, ArrayList list, int mode) {
        this.mode = mode;
        this.host = host;
        this.items = list;
    }

    /**
     * All three branches return the same size, so the count does not depend on the mode.
     */
    public final int getCount() {
        switch (this.mode) {
            case 0: /*Candidate*/ {
                return this.items.size();
            }
            case 1: /*StockQuote*/ {
                return this.items.size();
            }
            default: /*TextHolder*/ {
                return this.items.size();
            }
        }
    }

    public final Object getItem(int index) {
        switch (this.mode) {
            case 0: /*Candidate*/ {
                return this.items.get(index);
            }
            case 1: /*StockQuote*/ {
                return this.items.get(index);
            }
            default: /*TextHolder*/ {
                return this.items.get(index);
            }
        }
    }

    /**
     * The id is the row position, so ids move with the rows when the list is reordered or changed.
     */
    public final long getItemId(int index) {
        switch (this.mode) {
            case 0: /*Candidate*/ {
                return (long)index;
            }
            case 1: /*StockQuote*/ {
                return (long)index;
            }
            default: /*TextHolder*/ {
                return (long)index;
            }
        }
    }

    /**
     * Fills one row for the current mode and returns the view that was passed in or a newly
     * inflated one. Colours and visibility are set in both branches of every condition, because a
     * recycled row still carries the previous item's state.
     */
    public final View getView(final int position, View existingView, ViewGroup parent) {
        final ArrayList data = this.items;
        final BaseActivity act = this.host;
        switch (this.mode) {
            case 0: /*Candidate*/ {
                final CandidatesActivity candCtx = (CandidatesActivity)act;
                CandidateViewHolder candHolder;
                // A new row is inflated and every child is resolved by resource name once, then
                // kept in the holder so later binds of this view skip findViewById.
                if (existingView == null) {
                    existingView = View.inflate(candCtx, candCtx.getResources().getIdentifier("item_candidate", "layout", candCtx.getPackageName()), null);
                    candHolder = new CandidateViewHolder();
                    candHolder.nameText = (TextView)existingView.findViewById(CandidatesActivity.resolveId(candCtx, "txtName"));
                    candHolder.priceText = (TextView)existingView.findViewById(CandidatesActivity.resolveId(candCtx, "txtPrice"));
                    candHolder.changeText = (TextView)existingView.findViewById(CandidatesActivity.resolveId(candCtx, "txtChange"));
                    candHolder.signalBadge = (TextView)existingView.findViewById(CandidatesActivity.resolveId(candCtx, "txtSignalBadge"));
                    candHolder.shelfBadge = (TextView)existingView.findViewById(CandidatesActivity.resolveId(candCtx, "txtShelfBadge"));
                    candHolder.signalTypeText = (TextView)existingView.findViewById(CandidatesActivity.resolveId(candCtx, "txtSignalType"));
                    candHolder.safetyText = (TextView)existingView.findViewById(CandidatesActivity.resolveId(candCtx, "txtSafetyPct"));
                    candHolder.stripeView = existingView.findViewById(CandidatesActivity.resolveId(candCtx, "stripeIndicator"));
                    candHolder.horizonBadge = (TextView)existingView.findViewById(CandidatesActivity.resolveId(candCtx, "txtHorizonBadge"));
                    candHolder.debateButton = (TextView)existingView.findViewById(CandidatesActivity.resolveId(candCtx, "btnAiDebate"));
                    existingView.setTag(candHolder);
                } else {
                    // A recycled row already has its holder from when it was first inflated.
                    candHolder = (CandidateViewHolder)existingView.getTag();
                }
                final Candidate entry = (Candidate)data.get(position);
                if (candHolder.debateButton != null) {
                    // A new listener is attached on every bind, so a recycled row's button acts on
                    // the entry now shown and not on the one it held before.
                    candHolder.debateButton.setOnClickListener(new DebateClickListener(this, entry, 2));
                }
                String displayName;
                // The code is shown in brackets only when a distinct, non-empty name exists. For
                // example, name "Alpha" with code "A1" gives "Alpha (A1)". A null, empty or equal
                // name shows just "A1".
                if (entry.name != null && !entry.name.equals(entry.code) && !entry.name.isEmpty()) {
                    displayName = entry.name + " (" + entry.code + ")";
                    candHolder.nameText.setText(displayName);
                } else {
                    candHolder.nameText.setText(entry.code);
                }
                if (candHolder.horizonBadge != null) {
                    // The badge appears only when side is exactly "short", and is hidden otherwise
                    // so a recycled row drops an earlier badge.
                    if ("short".equals(entry.side)) {
                        candHolder.horizonBadge.setVisibility(View.VISIBLE);
                        candHolder.horizonBadge.setText("SHORT");
                        candHolder.horizonBadge.setBackgroundColor(0xFFD32F2F);
                    } else {
                        candHolder.horizonBadge.setVisibility(View.GONE);
                    }
                }
                String priceText;
                // A price that isFiniteNonZero rejects is shown as a dash and not as "0.00".
                if (AppUtils.isFiniteNonZero(entry.price)) {
                    priceText = String.format(Locale.US, "%.2f", entry.price);
                } else {
                    priceText = "—";
                }
                candHolder.priceText.setText(priceText);
                String changeStr;
                // For example, 1.234 is formatted as "+1.23%", and NaN is shown as a dash.
                if (!Double.isNaN(entry.changePercent)) {
                    changeStr = String.format(Locale.US, "%+.2f%%", entry.changePercent);
                } else {
                    changeStr = "—";
                }
                candHolder.changeText.setText(changeStr);
                // NaN fails both comparisons, so a missing change falls to the neutral colours,
                // just like an exact zero.
                if (entry.changePercent > 0.0) {
                    candHolder.changeText.setTextColor(Color.GREEN);
                    candHolder.priceText.setTextColor(Color.GREEN);
                } else if (entry.changePercent < 0.0) {
                    candHolder.changeText.setTextColor(Color.RED);
                    candHolder.priceText.setTextColor(Color.RED);
                } else {
                    candHolder.changeText.setTextColor(Color.GRAY);
                    candHolder.priceText.setTextColor(0xFFE8E8E8);
                }
                // Entries with no composite or F9 rank are labelled by how many indicators fired:
                // two or more, exactly one, or none (shown as "Watch"). Each count has its own
                // badge drawable and stripe colour.
                if (entry.compositeRank <= 0 && entry.f9Rank <= 0) {
                    int indicatorCount = entry.indicatorCount;
                    if (indicatorCount >= 2) {
                        candHolder.signalBadge.setText((entry.indicatorCount + " indicators"));
                        candHolder.signalBadge.setBackgroundResource(candCtx.getResources().getIdentifier("badge_signal_green", "drawable", candCtx.getPackageName()));
                        candHolder.signalBadge.setTextColor(Color.WHITE);
                        candHolder.stripeView.setBackgroundColor(Color.parseColor("#2E7D32"));
                    } else if (indicatorCount == 1) {
                        candHolder.signalBadge.setText("1 indicator");
                        candHolder.signalBadge.setBackgroundResource(candCtx.getResources().getIdentifier("badge_signal_orange", "drawable", candCtx.getPackageName()));
                        candHolder.signalBadge.setTextColor(Color.WHITE);
                        candHolder.stripeView.setBackgroundColor(Color.parseColor("#E65100"));
                    } else {
                        candHolder.signalBadge.setText("Watch");
                        candHolder.signalBadge.setBackgroundResource(candCtx.getResources().getIdentifier("badge_signal_gray", "drawable", candCtx.getPackageName()));
                        candHolder.signalBadge.setTextColor(0xFFBBBBBB);
                        candHolder.stripeView.setBackgroundColor(Color.parseColor("#424242"));
                    }
                } else {
                    // Ranked entries get a "#n  " prefix before the name already set above. For
                    // example, compositeRank 3 turns "Alpha (A1)" into "#3  Alpha (A1)".
                    String nameWithRank = candHolder.nameText.getText().toString();
                    StringBuilder rankBuilder = new StringBuilder("#");
                    // A positive composite rank takes precedence, and the F9 rank is used only
                    // when the composite rank is not positive.
                    int displayRank = entry.compositeRank > 0 ? entry.compositeRank : entry.f9Rank;
                    rankBuilder.append(displayRank);
                    rankBuilder.append("  ");
                    rankBuilder.append(nameWithRank);
                    candHolder.nameText.setText(rankBuilder.toString());
                    TextView sigBadge = candHolder.signalBadge;
                    StringBuilder structBuilder = new StringBuilder();
                    // A non-negative structureIndex gives "Structure i/total". Otherwise the badge
                    // shows the F9 rank, even when the prefix came from the composite rank.
                    if (entry.structureIndex >= 0) {
                        structBuilder.append("Structure ");
                        structBuilder.append(entry.structureIndex);
                        structBuilder.append("/");
                        structBuilder.append(entry.nsKOf);
                    } else {
                        structBuilder.append("F9 #");
                        structBuilder.append(entry.f9Rank);
                    }
                    sigBadge.setText(structBuilder.toString());
                    candHolder.signalBadge.setBackgroundResource(candCtx.getResources().getIdentifier("badge_signal_gray", "drawable", candCtx.getPackageName()));
                    candHolder.signalBadge.setTextColor(Color.WHITE);
                    candHolder.stripeView.setBackgroundColor(Color.parseColor("#D4AF37"));
                }
                double safetyMargin = entry.riskPct;
                // A composite-ranked entry shows its score and F9 rank instead of a margin.
                // Otherwise a margin that isFiniteNonZero rejects is shown as a dash.
                if (entry.compositeRank > 0) {
                    candHolder.safetyText.setTextColor(0xFFBBBBBB);
                    candHolder.safetyText.setText(String.format(Locale.US, "Composite %.1f · F9 #%d", entry.compositeScore, entry.f9Rank));
                } else if (!AppUtils.isFiniteNonZero(safetyMargin)) {
                    candHolder.safetyText.setTextColor(Color.GRAY);
                    candHolder.safetyText.setText("Margin —");
                } else {
                    // Three colour bands: 15 or more, 8 up to 15, and below 8 (negative margins
                    // included). For example, 12.34 falls in the middle band and reads "Margin
                    // 12.3%".
                    if (safetyMargin >= 15.0) {
                        candHolder.safetyText.setTextColor(0xFF00CC66);
                    } else if (safetyMargin >= 8.0) {
                        candHolder.safetyText.setTextColor(0xFFFF9800);
                    } else {
                        candHolder.safetyText.setTextColor(0xFFFF4444);
                    }
                    candHolder.safetyText.setText(String.format(Locale.US, "Margin %.1f%%", safetyMargin));
                }
                // The shelf count badge appears only for a positive count and is hidden for zero
                // or a negative count.
                if (entry.shelfCount > 0) {
                    candHolder.shelfBadge.setText(("" + entry.shelfCount));
                    candHolder.shelfBadge.setVisibility(View.VISIBLE);
                } else {
                    candHolder.shelfBadge.setVisibility(View.GONE);
                }
                int goldColor = Color.parseColor("#D4AF37");
                StringBuilder starBuilder = new StringBuilder();

                int i = 0;
                // Always five symbols: filled stars up to starLevel and hollow ones after it. A
                // rating of 3 gives ★★★☆☆, a rating of 0 or less gives all hollow, and 5 or more
                // gives all filled.
                while (i < 5) {
                    starBuilder.append(i < entry.starLevel ? "\u2605" : "\u2606");
                    ++i;
                }

                String fullRatingText = starBuilder.toString();
                // The text is built as optional "NEW " prefix, then the stars, then " | tag" and "
                // | note" when each is non-empty, for example "NEW ★★★☆☆ | swing | watch gap".
                if (entry.isNew) {
                    fullRatingText = "NEW " + fullRatingText;
                }

                if (entry.tag != null && !entry.tag.isEmpty()) {
                    fullRatingText = fullRatingText + " | " + entry.tag;
                }

                if (entry.note != null && !entry.note.isEmpty()) {
                    fullRatingText = fullRatingText + " | " + entry.note;
                }

                SpannableString styledText = new SpannableString(fullRatingText);
                // 4 is the length of "NEW ", so the star spans start just after the prefix. Since
                // exactly five single-character stars always follow it, spans at offsets prefix
                // through prefix+4 fall on the stars and never on the tag or note.
                int newPrefixLength = entry.isNew ? 4 : 0;

                for (int j = 0; j < 5; ++j) {
                    int spanStart = newPrefixLength + j;
                    int spanEnd = spanStart + 1;
                    // Filled stars are coloured gold and hollow ones get a dim colour, matching
                    // the symbols chosen in the loop above.
                    int starColor = j < entry.starLevel ? goldColor : 0xFF555555;

                    styledText.setSpan(new ForegroundColorSpan(starColor), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                candHolder.signalTypeText.setText(styledText);
                candHolder.signalTypeText.setVisibility(View.VISIBLE);
                return existingView;
            }
            case 1: /*StockQuote*/ {
                // No holder is used for ETF rows, so every bind repeats the seven id lookups on
                // the recycled or new view.
                final EtfActivity etfCtx = (EtfActivity)act;
                if (existingView == null) {
                    existingView = View.inflate(etfCtx, etfCtx.getResources().getIdentifier("item_etf", "layout", etfCtx.getPackageName()), null);
                }
                final StockQuote etfEntry = (StockQuote)(StockQuote)data.get(position);
                final TextView etfName = (TextView)existingView.findViewById(EtfActivity.resolveId(etfCtx, "txtEtfName"));
                final TextView etfScore = (TextView)existingView.findViewById(EtfActivity.resolveId(etfCtx, "txtEtfScore"));
                final TextView etfPrice = (TextView)existingView.findViewById(EtfActivity.resolveId(etfCtx, "txtEtfPrice"));
                final TextView etfChange = (TextView)existingView.findViewById(EtfActivity.resolveId(etfCtx, "txtEtfChange"));
                final TextView etfDetail = (TextView)existingView.findViewById(EtfActivity.resolveId(etfCtx, "txtEtfDetail"));
                final TextView etfPool = (TextView)existingView.findViewById(EtfActivity.resolveId(etfCtx, "txtEtfPool"));
                final View etfStripe = existingView.findViewById(EtfActivity.resolveId(etfCtx, "etfStripe"));
                // The row title is the name followed by the code in brackets.
                etfName.setText((etfEntry.name + "(" + etfEntry.code + ")"));
                // The figure labelled "Total" is the total score. It is gold at 70 or
                // more, orange at 50 or more and grey below, so 65.0 reads "Total: 65.0" in
                // orange.
                etfScore.setText(String.format("Total: %.1f", etfEntry.totalScore));
                if (etfEntry.totalScore >= 70.0) {
                    etfScore.setTextColor(Color.parseColor("#D4AF37"));
                } else if (etfEntry.totalScore >= 50.0) {
                    etfScore.setTextColor(Color.parseColor("#FF9800"));
                } else {
                    etfScore.setTextColor(Color.parseColor("#888888"));
                }
                // The price column shows the price to three decimals, and the change column
                // shows the change as a signed percentage coloured by its sign.
                etfPrice.setText(String.format("%.3f", etfEntry.price));
                etfChange.setText(String.format("%+.2f%%", etfEntry.changePct));
                if (etfEntry.changePct > 0.0) {
                    etfChange.setTextColor(Color.GREEN);
                } else if (etfEntry.changePct < 0.0) {
                    etfChange.setTextColor(Color.RED);
                } else {
                    etfChange.setTextColor(Color.GRAY);
                }
                // The detail line shows the trend, momentum and volatility scores, rounded to
                // whole numbers. The MA alignment is appended when it is non-empty.
                String etfDetailText = String.format("Trend %.0f | Mom %.0f | Vol %.0f", etfEntry.trendScore, etfEntry.momentumScore, etfEntry.volScore);
                if (!etfEntry.maAlignment.isEmpty()) {
                    etfDetailText += " | " + etfEntry.maAlignment;
                }
                // The stop segment is added only for a positive stop reference, with the stop
                // percentage, for example " | Stop 1.234(5.6%)".
                if (etfEntry.stopRef > 0.0) {
                    etfDetailText += String.format(" | Stop %.3f(%.1f%%)", etfEntry.stopRef, etfEntry.stopPct);
                }
                etfDetail.setText(etfDetailText);
                etfDetail.setTextColor(Color.parseColor("#999999"));
                // A top pick is marked with gold text and a gold stripe. The
                // stripe lookup may find nothing, hence the null checks.
                if (etfEntry.topPick) {
                    etfPool.setText(("\u2605Top Pick " + etfEntry.pool));
                    etfPool.setTextColor(Color.parseColor("#D4AF37"));
                    if (etfStripe != null) {
                        etfStripe.setBackgroundColor(Color.parseColor("#D4AF37"));
                    }
                } else {
                    etfPool.setText(etfEntry.pool);
                    etfPool.setTextColor(Color.parseColor("#666666"));
                    if (etfStripe != null) {
                        etfStripe.setBackgroundColor(Color.parseColor("#333333"));
                    }
                }
                return existingView;
            }
            default: /*TextHolder*/ {
                ResultViews resultHolder;
                // The MessageActivity cast happens only when a row is inflated. Recycled rows
                // reuse their cached holder.
                if (existingView == null) {
                    final MessageActivity msgCtx = (MessageActivity)act;
                    existingView = View.inflate(msgCtx, msgCtx.getResources().getIdentifier("item_message", "layout", msgCtx.getPackageName()), null);
                    resultHolder = new ResultViews();
                    // The holder's fields do not match the view ids they hold. valueView is the
                    // time view, detailView the type view and titleView the content view.
                    resultHolder.valueView = (TextView)existingView.findViewById(((MessageActivity)act).getResources().getIdentifier("tvMsgTime", "id", ((MessageActivity)act).getPackageName()));
                    resultHolder.detailView = (TextView)existingView.findViewById(((MessageActivity)act).getResources().getIdentifier("tvMsgType", "id", ((MessageActivity)act).getPackageName()));
                    resultHolder.titleView = (TextView)existingView.findViewById(((MessageActivity)act).getResources().getIdentifier("tvMsgContent", "id", ((MessageActivity)act).getPackageName()));
                    existingView.setTag(resultHolder);
                } else {
                    resultHolder = (ResultViews)existingView.getTag();
                }
                final TextHolder msgEntry = (TextHolder)data.get(position);
                // secondText goes to the time view, thirdText to the type view and firstText to
                // the content view.
                resultHolder.valueView.setText(msgEntry.secondText);
                resultHolder.detailView.setText(msgEntry.thirdText);
                resultHolder.titleView.setText(msgEntry.firstText);
                return existingView;
            }
        }
    }
}
