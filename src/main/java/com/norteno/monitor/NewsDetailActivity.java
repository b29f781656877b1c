/*
 * Shows one news item from the intent extras title, summary, time and url, building the whole
 * screen in code. A ScrollView wraps a vertical layout that holds a header with a back control,
 * the title, a shortened time, a divider and the summary. A framed read-more control is added only
 * when a url is present. Missing extras fall back to defaults, so later steps never see null
 * strings. The back and read-more controls are wired to listener classes that receive this
 * activity, and the read-more listener also receives the url.
 */
package com.norteno.monitor;

import app.ui.BaseActivity;
import app.ui.ClickActionListener;
import app.ui.DebateClickListener;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class NewsDetailActivity extends BaseActivity {

    /**
     * The cast truncates toward zero, e.g. 16 dp at density 1.5 gives 24 px.
     */
    public final int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    public void onBackClicked(View view) {
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any extra may be absent. The title falls back to News and the others to empty strings,
        // which the later isEmpty and length checks depend on.
        String title = getIntent().getStringExtra("title");
        if (title == null) {
            title = "News";
        }
        String summary = getIntent().getStringExtra("summary");
        if (summary == null) {
            summary = "";
        }
        String time = getIntent().getStringExtra("time");
        if (time == null) {
            time = "";
        }
        String url = getIntent().getStringExtra("url");
        if (url == null) {
            url = "";
        }

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.parseColor("#0A0A0A"));
        // Stretches the content to the viewport height when the item is shorter than the screen.
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dpToPx(16), 0, dpToPx(16), dpToPx(20));

        // Header bar
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setPadding(0, dpToPx(10), 0, dpToPx(12));

        TextView backBtn = new TextView(this);
        backBtn.setText(R.string.back_arrow);
        backBtn.setTextColor(Color.parseColor("#D4AF37"));
        backBtn.setTextSize(15);
        backBtn.setClickable(true);
        backBtn.setOnClickListener(new ClickActionListener(this, 5));
        header.addView(backBtn);

        // With zero width and weight 1, this view takes all spare width in the header row.
        TextView spacer = new TextView(this);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(spacer);

        root.addView(header);

        // Title


        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18);
        titleView.setLineSpacing(dpToPx(2), 1f);
        root.addView(titleView);

        // Time
        String displayTime = time.length() >= 16 ? time.substring(5, 16) : time;
        // Times of 16 or more characters keep characters 5 through 15, so a yyyy-MM-dd HH:mm:ss
        // value shows as MM-dd HH:mm. Shorter values, including the empty default, are shown
        // unchanged.
        TextView timeView = new TextView(this);
        timeView.setText(displayTime);
        timeView.setTextColor(Color.parseColor("#888888"));
        timeView.setTextSize(12);
        timeView.setPadding(0, dpToPx(6), 0, dpToPx(16));
        root.addView(timeView);

        // Divider
        View divider = new View(this);
        divider.setBackgroundColor(Color.parseColor("#222222"));
        divider.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1)));
        root.addView(divider);

        // Summary
        TextView summaryView = new TextView(this);
        // An empty summary, including a missing extra, shows a placeholder instead of a blank
        // area.
        summaryView.setText(summary.isEmpty() ? "No summary available." : summary);
        summaryView.setTextColor(Color.parseColor("#CCCCCC"));
        summaryView.setTextSize(14);
        summaryView.setLineSpacing(dpToPx(3), 1f);
        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        summaryParams.topMargin = dpToPx(16);
        summaryView.setLayoutParams(summaryParams);
        root.addView(summaryView);

        // Read More button
        if (!url.isEmpty()) {
            // This whole block runs only for a non-empty url. The spacer puts 24 dp between the
            // summary and the framed control.
            View spacer2 = new View(this);
            spacer2.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(24)));
            root.addView(spacer2);

            TextView readMore = new TextView(this);
            readMore.setText("Read Full Article →");
            readMore.setTextColor(Color.parseColor("#D4AF37"));
            readMore.setTextSize(15);
            readMore.setGravity(Gravity.CENTER);
            readMore.setPadding(0, dpToPx(14), 0, dpToPx(14));
            readMore.setClickable(true);
            // The platform list selector gives the control touch feedback. This
            // Context.getDrawable overload needs API 21 or later.
            readMore.setBackground(getDrawable(android.R.drawable.list_selector_background));
            readMore.setOnClickListener(new DebateClickListener(this, url, 3));

            // The control is stacked between two 1 dp gold lines inside its own vertical box.
            LinearLayout readMoreBox = new LinearLayout(this);
            readMoreBox.setOrientation(LinearLayout.VERTICAL);

            View topLine = new View(this);
            topLine.setBackgroundColor(Color.parseColor("#D4AF37"));
            readMoreBox.addView(topLine, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1)));

            readMoreBox.addView(readMore);

            View bottomLine = new View(this);
            bottomLine.setBackgroundColor(Color.parseColor("#D4AF37"));
            readMoreBox.addView(bottomLine, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1)));

            root.addView(readMoreBox);
        }

        // Bottom spacing
        View bottomSpacer = new View(this);
        bottomSpacer.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(40)));
        root.addView(bottomSpacer);

        scroll.addView(root);
        setContentView(scroll);
    }

}
