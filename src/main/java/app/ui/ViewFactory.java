/*
 * Builds the views for a symbol card and its parts with a shared gold-on-dark palette. createCard
 * assembles a title, a result area, a skills area, an optional button and a disclaimer. It then
 * starts a background DataLoaderTask for the result area and fills the skills area either at once
 * through reload or after a tap. Sizes pass through dp so padding scales with screen density, and
 * optional drawables are looked up by name with a flat colour fallback.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public abstract class ViewFactory {
    /**
     * Palette colours are parsed once at class load and reused by every builder.
     */
    public static final int gold = Color.parseColor("#D4AF37");
    public static final int lightText = Color.parseColor("#E8E8E8");
    public static final int mutedText = Color.parseColor("#999999");
    public static final int dimText = Color.parseColor("#777777");

    public static Button createButton(BaseActivity activity, String text, boolean isPrimary) {
        Button btn = new Button(activity);
        btn.setText(text);
        btn.setAllCaps(false);
        btn.setTextSize(12.0f);
        // Both minimum heights are cleared so the compact padding below decides the button's
        // height instead of the platform default.
        btn.setMinHeight(0);
        btn.setMinimumHeight(0);
        btn.setPadding(dp(activity, 12), dp(activity, 6), dp(activity, 12), dp(activity, 6));
        int gold = ViewFactory.gold;
        if (isPrimary) {
            btn.setTextColor(Color.parseColor("#0D1B2A"));
            btn.setBackgroundColor(gold);
        } else {
            btn.setTextColor(gold);
            // getIdentifier returns 0 when no drawable of that name exists, which selects the flat
            // background colour.
            int resId = activity.getResources().getIdentifier("btn_gold_outline", "drawable", activity.getPackageName());
            if (resId != 0) {
                btn.setBackgroundResource(resId);
            } else {
                btn.setBackgroundColor(Color.parseColor("#1A2332"));
            }
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(activity, 8);
        params.bottomMargin = dp(activity, 4);
        btn.setLayoutParams(params);
        return btn;
    }

    public static String normalizeSymbol(String raw) {
        if (raw == null) {
            return "";
        }
        // Example: " brk.b " becomes "BRK.B" and passes; null, a value not starting with a letter,
        // one over 10 characters or one with other characters gives the empty string.
        String symbol = raw.trim().toUpperCase(Locale.US);
        return symbol.matches("[A-Z][A-Z0-9.-]{0,9}") ? symbol : "";
    }

    public static LinearLayout createCard(BaseActivity activity, String symbol, boolean showAddWatchlist, boolean isAutoLoad) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        int resId = activity.getResources().getIdentifier("card_bg", "drawable", activity.getPackageName());
        if (resId != 0) {
            card.setBackgroundResource(resId);
        } else {
            card.setBackgroundColor(Color.parseColor("#141C28"));
        }
        card.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 12));
        // -1 fills the parent's width while the height wraps its content.
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.topMargin = dp(activity, 8);
        cardParams.bottomMargin = dp(activity, 8);
        card.setLayoutParams(cardParams);
        TextView title = createTextView(activity, "NorthStar AI · ".concat(symbol), 15.0f, gold);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0, 0, 0, dp(activity, 8));
        card.addView(title);
        LinearLayout result = new LinearLayout(activity);
        result.setOrientation(LinearLayout.VERTICAL);
        int muted = ViewFactory.mutedText;
        result.addView(createTextView(activity, "Loading…", 12.0f, muted));
        card.addView(result);
        LinearLayout skills = new LinearLayout(activity);
        skills.setOrientation(LinearLayout.VERTICAL);
        card.addView(skills);
        if (showAddWatchlist) {
            Button watchlistBtn = createButton(activity, "Open in NorthStar AI", false);
            watchlistBtn.setOnClickListener(new DebateClickListener(activity, symbol, 4));
            card.addView(watchlistBtn);
        }
        TextView disclaimer = createTextView(activity, "Objective structure descriptions computed from public market data by fixed rules, identical for every user. For informational purposes only. Not investment advice or a recommendation to buy or sell any security. Structures can change as new data arrives; past states do not indicate future results.", 10.0f, dimText);
        disclaimer.setPadding(0, dp(activity, 10), 0, 0);
        card.addView(disclaimer);
        // The symbol-first constructor selects the composite request, which targets only the
        // result area and starts before the skills area is set up.
        new Thread(new DataLoaderTask(symbol, activity, result)).start();
        // With isAutoLoad the skills load right away; otherwise a mode 0 button defers the same
        // reload call until a tap.
        if (isAutoLoad) {
            reload(activity, symbol, skills);
        } else {
            Button skillsBtn = createButton(activity, "Show the four skills", true);
            skillsBtn.setOnClickListener(new SkillsButtonClickListener(activity, symbol, skills, 0));
            skills.addView(skillsBtn);
            skills.addView(createTextView(activity, "F9, structure, nodes and indicators for this stock. Free: 5 stocks a day; members: no daily limit.", 11.0f, muted));
        }
        return card;
    }

    public static int dp(Activity activity, int value) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 5 dp at density 1.5 is 7.5,
        // plus 0.5 gives 8 px.
        return (int) ((((float) value) * activity.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Clears the target, shows a loading line and starts the activity-first DataLoaderTask, which
     * requests the window data for the symbol.
     */
    public static void reload(BaseActivity activity, String symbol, LinearLayout result) {
        result.removeAllViews();
        result.addView(createTextView(activity, "Loading…", 12.0f, mutedText));
        new Thread(new DataLoaderTask(activity, symbol, result)).start();
    }

    public static void addRow(BaseActivity activity, LinearLayout parent, String label, String value, String suffix) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(activity, 4), 0, dp(activity, 4));
        TextView labelTv = createTextView(activity, label, 13.0f, mutedText);
        // Width 0 with weight 1 lets the label take the leftover space, pushing the value to the
        // row's right edge.
        labelTv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        row.addView(labelTv);
        // An empty suffix shows the value alone; suffix must not be null because isEmpty is called
        // on it.
        String displayValue = suffix.isEmpty() ? value : (value + "  ·  " + suffix);
        row.addView(createTextView(activity, displayValue, 13.0f, lightText));
        parent.addView(row);
    }

    public static TextView createTextView(Activity activity, String text, float textSize, int color) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextSize(textSize);
        tv.setTextColor(color);
        return tv;
    }
}
