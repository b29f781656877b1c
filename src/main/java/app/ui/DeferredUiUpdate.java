/*
 * Holds a deferred UI change and performs one of three actions chosen by mode. Mode 0 appends news
 * rows to an IndexDetailActivity. Mode 1 rebuilds a DataLoaderTask's layout from structure JSON or
 * from an error status. Any other mode reports a failed IntentSender launch. The fields are fixed
 * at construction and read only in run, so the object can be built anywhere and posted for later.
 * Because run creates and attaches views, it has to execute on the main thread.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivityResultRegistry;

import com.norteno.monitor.IndexDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeferredUiUpdate implements Runnable {
    /**
     * Selects the branch in run. The four-argument constructor takes it from the caller; the
     * three-argument one always sets it to 1.
     */
    public final int mode;
    /**
     * Cast in run to IndexDetailActivity, DataLoaderTask or ComponentActivityResultRegistry
     * according to mode, so a target of the wrong type throws ClassCastException.
     */
    public final Object target;
    /**
     * In mode 0, a JSONArray of news objects. In mode 1, the structure JSONObject, which is null
     * when loading failed. Otherwise, an IntentSender.SendIntentException.
     */
    public final Object payload;
    /**
     * Number of rows to render in mode 0, the load status in mode 1, and the request code in the
     * default branch.
     */
    public final int value;

    public DeferredUiUpdate(Object target, int value, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
        this.payload = payload;
    }

    /**
     * Shorthand for mode 1. A null structureData means the load failed, and status then picks the
     * message shown.
     */
    public DeferredUiUpdate(DataLoaderTask target, JSONObject structureData, int status) {
        this.mode = 1;
        this.target = target;
        this.payload = structureData;
        this.value = status;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                IndexDetailActivity indexDetailActivity = (IndexDetailActivity) target;
                // Loops over value entries, not payload.length(). Indices past the end of the
                // array make optJSONObject return null, so they are skipped.
                for (int i = 0; i < value; i++) {
                    JSONObject jsonObject = ((JSONArray) payload).optJSONObject(i);
                    if (jsonObject != null) {
                        String title = jsonObject.optString("title", "");
                        String time = jsonObject.optString("showTime", "");
                        final String url = jsonObject.optString("url", "");
                        final String summary = jsonObject.optString("summary", "");
                        final String finalTime = time;
                        final String finalTitle = title;
                        // Based on the index, not on how many rows were actually added. With value
                        // 3, rows 0 and 1 get a divider and row 2 does not.
                        boolean showDivider = i < value - 1;
                        LinearLayout item = new LinearLayout(indexDetailActivity);
                        item.setOrientation(LinearLayout.VERTICAL);
                        item.setPadding(0, indexDetailActivity.dp(8), 0, indexDetailActivity.dp(8));
                        item.setClickable(true);
                        item.setBackground(indexDetailActivity.getDrawable(android.R.drawable.list_selector_background));
                        // Rows without a url still get the clickable selector background but no
                        // listener, so tapping them does nothing.
                        if (url != null && !url.isEmpty()) {
                            item.setOnClickListener(new NewsItemClickListener(indexDetailActivity, finalTitle, url, summary, finalTime));
                        }
                        TextView titleTv = new TextView(indexDetailActivity);
                        titleTv.setText(finalTitle);
                        titleTv.setTextColor(Color.parseColor("#CCCCCC"));
                        titleTv.setTextSize(13);
                        item.addView(titleTv);
                        // Times of 16 or more characters keep only characters 5 through 15, so
                        // "YYYY-MM-DD hh:mm:ss" becomes "MM-DD hh:mm". Shorter strings are shown
                        // whole.
                        String metaStr = finalTime;
                        if (metaStr != null && metaStr.length() >= 16) {
                            metaStr = metaStr.substring(5, 16);
                        }
                        TextView timeTv = new TextView(indexDetailActivity);
                        timeTv.setText(metaStr);
                        timeTv.setTextColor(Color.parseColor("#666666"));
                        timeTv.setTextSize(11);
                        timeTv.setPadding(0, indexDetailActivity.dp(2), 0, 0);
                        item.addView(timeTv);
                        indexDetailActivity.newsLayout.addView(item);
                        if (showDivider) {
                            View divider = new View(indexDetailActivity);
                            divider.setBackgroundColor(Color.parseColor("#1A1A1A"));
                            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, indexDetailActivity.dp(1)));
                            indexDetailActivity.newsLayout.addView(divider);
                        }
                    }
                }
                break;
            case 1:
                DataLoaderTask loaderTask = (DataLoaderTask) target;
                LinearLayout layout = loaderTask.layout;
                // Clears earlier content first, so a retry replaces the old message instead of
                // stacking under it.
                layout.removeAllViews();
                BaseActivity context = loaderTask.context;
                String symbol = loaderTask.symbol;
                int titleColor = ViewFactory.lightText;
                int infoColor = ViewFactory.mutedText;
                JSONObject structureData = (JSONObject) payload;
                if (structureData == null) {
                    int status = this.value;
                    // Status 429 shows the daily-limit text plus a plans button whose listener is
                    // ClickActionListener action 6.
                    if (status == 429) {
                        layout.addView(ViewFactory.createTextView(context, "Free daily limit reached (5 stocks a day). Members have no daily limit.", 12, titleColor));
                        View openPlansButton = ViewFactory.createButton(context, "View plans", true);
                        openPlansButton.setOnClickListener(new ClickActionListener(context, 6));
                        layout.addView(openPlansButton);
                    } else {
                        // Status 404 means there is no data for the symbol and offers no retry.
                        // Any other status, such as 0 or 500, is shown as a network error with a
                        // Retry button that reloads the same symbol into the same layout.
                        String errorText = status == 404
                                ? "No structure data for " + symbol + " (outside the NorthStar structure pool)."
                                : "Network error, please retry.";
                        layout.addView(ViewFactory.createTextView(context, errorText, 12, infoColor));
                        if (status != 404) {
                            View retryButton = ViewFactory.createButton(context, "Retry", false);
                            retryButton.setOnClickListener(new SkillsButtonClickListener(context, symbol, layout, 2));
                            layout.addView(retryButton);
                        }
                    }
                } else {
                    TextView asOfText = ViewFactory.createTextView(context, "Four skills · as of " + structureData.optString("as_of", "—"), 12, infoColor);
                    asOfText.setPadding(0, ViewFactory.dp(context, 4), 0, ViewFactory.dp(context, 4));
                    layout.addView(asOfText);
                    JSONArray cards = structureData.optJSONArray("cards");
                    // The null check sits inside the loop condition, so a missing cards array adds
                    // no cards and throws nothing.
                    for (int i = 0; cards != null && i < cards.length(); i++) {
                        JSONObject card = cards.optJSONObject(i);
                        if (card != null) {
                            TextView cardTitle = ViewFactory.createTextView(context, card.optString("title"), 13, ViewFactory.gold);
                            cardTitle.setTypeface(Typeface.DEFAULT_BOLD);
                            cardTitle.setPadding(0, ViewFactory.dp(context, 6), 0, ViewFactory.dp(context, 2));
                            layout.addView(cardTitle);
                            JSONArray items = card.optJSONArray("items");
                            for (int j = 0; items != null && j < items.length(); j++) {
                                JSONObject item = items.optJSONObject(j);
                                if (item != null) {
                                    String prefix = "";
                                    // Only items that carry a holds key get a dot: filled when
                                    // true, hollow when false. Items without the key are shown
                                    // with no prefix.
                                    if (item.has("holds")) {
                                        prefix = item.optBoolean("holds") ? "● " : "○ ";
                                    }
                                    TextView itemText = ViewFactory.createTextView(context, prefix + item.optString("text"), 12, titleColor);
                                    itemText.setPadding(0, ViewFactory.dp(context, 2), 0, ViewFactory.dp(context, 2));
                                    layout.addView(itemText);
                                }
                            }
                        }
                    }
                    JSONObject count = structureData.optJSONObject("count");
                    if (count != null) {
                        TextView countText = ViewFactory.createTextView(context, count.optString("text"), 11, infoColor);
                        countText.setPadding(0, ViewFactory.dp(context, 8), 0, 0);
                        layout.addView(countText);
                    }
                    int disclaimerColor = ViewFactory.dimText;
                    layout.addView(ViewFactory.createTextView(context, "Filled dot = the condition holds; hollow dot = it does not. Dots carry no positive or negative meaning.", 10, disclaimerColor));
                    JSONObject quota = structureData.optJSONObject("quota");
                    if (quota != null) {
                        // Members see a fixed line. Otherwise, missing numbers read as 0;
                        // remaining 3 with limit 5 gives "Free: 3 of 5 stocks left today.".
                        String quotaText = quota.optBoolean("member")
                                ? "Member: no daily limit."
                                : "Free: " + quota.optInt("remaining") + " of " + quota.optInt("limit") + " stocks left today.";
                        layout.addView(ViewFactory.createTextView(context, quotaText, 10, disclaimerColor));
                    }
                }
                break;
            // Every mode other than 0 and 1 ends up here. value is passed on as the request code.
            default:
                // Reports a failed IntentSender launch back as a cancelled result
                Intent canceledIntent = (new Intent())
                        .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                        .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", (IntentSender.SendIntentException) payload);
                ((ComponentActivityResultRegistry) target).dispatchResult(value, Activity.RESULT_CANCELED, canceledIntent);
                break;
        }
    }
}
