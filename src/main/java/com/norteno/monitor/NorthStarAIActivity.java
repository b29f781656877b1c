/*
 * Shows a composite card for one ticker. onCreate builds the screen in code with ViewFactory, then
 * restores a symbol from saved state or from the launching intent and shows either its card or a
 * prompt. submitTicker reads and normalizes the input, hides the keyboard and swaps in a new card;
 * showMessage swaps in a plain text line instead, so resultContainer holds one card or one
 * message. currentSymbol tracks the shown ticker, and onSaveInstanceState stores it under the key
 * onCreate reads back, so recreation restores the same card.
 */
package com.norteno.monitor;

import app.ui.BaseActivity;
import app.ui.EditorActionListener;
import app.ui.NorthStarClickListener;
import app.ui.ViewFactory;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * NorthStar AI: enter a US ticker and see its composite card, built by
 * ViewFactory.
 */
public class NorthStarAIActivity extends BaseActivity {

    public EditText tickerInput;
    public LinearLayout resultContainer;
    /**
     * Starts empty and changes only when a card is shown; showMessage leaves it as it was.
     */
    public String currentSymbol = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.parseColor("#0D1B2A"));
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The same 14 dp value is reused for the root's edges and for the input's horizontal
        // padding.
        int pad = ViewFactory.dp(this, 14);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        View back = ViewFactory.createButton(this, "Back", false);
        back.setOnClickListener(new NorthStarClickListener(this, 0));
        header.addView(back);
        TextView title = ViewFactory.createTextView(this, "NorthStar AI", 20, Color.parseColor("#D4AF37"));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(ViewFactory.dp(this, 12), 0, 0, 0);
        header.addView(title);
        root.addView(header);

        TextView intro = ViewFactory.createTextView(this,
            "Four skills in one view. Enter a ticker: F9 rank, structure, nodes and "
                + "indicators side by side, as of the latest close.", 12, Color.parseColor("#999999"));
        intro.setPadding(0, ViewFactory.dp(this, 6), 0, ViewFactory.dp(this, 10));
        root.addView(intro);

        LinearLayout inputRow = new LinearLayout(this);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        tickerInput = new EditText(this);
        tickerInput.setHint("Ticker, e.g. AAPL");
        tickerInput.setSingleLine(true);
        tickerInput.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // Input is capped at 10 characters, and AllCaps uppercases typed or set text, so
        // normalizeSymbol receives uppercase input.
        tickerInput.setFilters(new InputFilter[]{
            new InputFilter.LengthFilter(10), new InputFilter.AllCaps()});
        // The keyboard shows a search action, which the EditorActionListener set below receives.
        tickerInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        tickerInput.setTextColor(Color.parseColor("#E8E8E8"));
        tickerInput.setHintTextColor(Color.parseColor("#666666"));
        tickerInput.setBackgroundColor(Color.parseColor("#1A2332"));
        tickerInput.setPadding(pad, ViewFactory.dp(this, 8), pad, ViewFactory.dp(this, 8));
        // With zero width and weight 1, the field fills the row beside the View button.
        tickerInput.setLayoutParams(new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        tickerInput.setOnEditorActionListener(new EditorActionListener(this, 0));
        inputRow.addView(tickerInput);
        View viewBtn = ViewFactory.createButton(this, "View", true);
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        vp.leftMargin = ViewFactory.dp(this, 8);
        viewBtn.setLayoutParams(vp);
        viewBtn.setOnClickListener(new NorthStarClickListener(this, 1));
        inputRow.addView(viewBtn);
        root.addView(inputRow);

        resultContainer = new LinearLayout(this);
        resultContainer.setOrientation(LinearLayout.VERTICAL);
        root.addView(resultContainer);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        View chat = ViewFactory.createButton(this, "Assistant", false);
        chat.setOnClickListener(new NorthStarClickListener(this, 2));
        actions.addView(chat);
        View multi = ViewFactory.createButton(this, "Multi-perspective", false);
        LinearLayout.LayoutParams mp = (LinearLayout.LayoutParams) multi.getLayoutParams();
        mp.leftMargin = ViewFactory.dp(this, 8);
        multi.setOnClickListener(new NorthStarClickListener(this, 3));
        actions.addView(multi);
        root.addView(actions);

        TextView disclaimer = ViewFactory.createTextView(this,
            "Objective structure descriptions computed from public market data by fixed "
                + "rules, identical for every user. For informational purposes only. Not "
                + "investment advice or a recommendation to buy or sell any security. "
                + "Structures can change as new data arrives; past states do not indicate "
                + "future results.", 10, Color.parseColor("#777777"));
        disclaimer.setPadding(0, ViewFactory.dp(this, 10), 0, 0);
        root.addView(disclaimer);

        scroll.addView(root);
        setContentView(scroll);

        // Saved state takes precedence: after recreation the stored symbol is used, and on a fresh
        // launch the code extra. The isEmpty test below requires normalizeSymbol to return a
        // non-null string, including when both sources give null.
        String initial = ViewFactory.normalizeSymbol(savedInstanceState != null
            ? savedInstanceState.getString("symbol")
            : getIntent().getStringExtra("code"));
        if (!initial.isEmpty()) {
            // Sets the input text and currentSymbol together, so a later save stores the ticker
            // whose card is shown.
            tickerInput.setText(initial);
            currentSymbol = initial;
            resultContainer.removeAllViews();
            resultContainer.addView(ViewFactory.createCard(this, initial, false, true));
        } else {
            showMessage("Enter a US ticker to see its composite rank and the four skills.");
        }
    }

    /**
     * Static and given the activity, so a listener holding the activity can call it. An empty
     * normalized symbol shows an error message and leaves the previous currentSymbol in place.
     */
    public static void submitTicker(NorthStarAIActivity activity) {
        String symbol = ViewFactory.normalizeSymbol(activity.tickerInput.getText().toString());
        if (symbol.isEmpty()) {
            activity.showMessage("Please enter a valid US ticker (letters, digits, dot or dash).");
            return;
        }
        InputMethodManager imm =
            (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        // The input method service may be unavailable, hence the null check. Flags of 0 hide the
        // keyboard without conditions.
        if (imm != null) imm.hideSoftInputFromWindow(activity.tickerInput.getWindowToken(), 0);
        activity.currentSymbol = symbol;
        // Clearing first keeps exactly one card in the container.
        activity.resultContainer.removeAllViews();
        activity.resultContainer.addView(ViewFactory.createCard(activity, symbol, false, true));
    }



    /**
     * Replaces whatever the container holds with one grey text line; currentSymbol is not touched.
     */
    public final void showMessage(String text) {
        resultContainer.removeAllViews();
        TextView tv = ViewFactory.createTextView(this, text, 12, Color.parseColor("#999999"));
        tv.setPadding(0, ViewFactory.dp(this, 12), 0, ViewFactory.dp(this, 12));
        resultContainer.addView(tv);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("symbol", currentSymbol);
    }
}
