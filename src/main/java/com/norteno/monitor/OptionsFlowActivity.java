/*
 * Shows option flow data. onCreate inflates the layout, binds the list container and three text
 * views, wires the refresh button if it is present and starts a FetchTask that is given this
 * activity. Any exception during that setup is logged rather than thrown. formatVolume turns a
 * count into a short label.
 */
package com.norteno.monitor;

import app.ui.AppUtils;
import app.ui.BaseActivity;
import app.ui.ClickActionListener;
import app.ui.FetchTask;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class OptionsFlowActivity extends BaseActivity {

    public LinearLayout optionsList;
    public TextView moodView;
    public TextView updateView;
    public TextView emptyView;

    public static int getResId(OptionsFlowActivity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    public final int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If any setup step throws, the activity stays open with whatever views were set before
        // the failure.
        try {
            setTitle("Option Flows");
            setContentView(getResources().getIdentifier("activity_options", "layout", getPackageName()));
            AppUtils.applyBottomTabBar(this, "options");

            optionsList = (LinearLayout) findViewById(getResId(this, "listOptions"));
            moodView = (TextView) findViewById(getResId(this, "txtOptionsMood"));
            updateView = (TextView) findViewById(getResId(this, "txtOptionsUpdate"));
            emptyView = (TextView) findViewById(getResId(this, "txtOptionsEmpty"));

            View refreshBtn = (Button) findViewById(getResId(this, "btnRefreshOptions"));
            if (refreshBtn != null) {
                refreshBtn.setOnClickListener(new ClickActionListener(this, 8));
            }
            new FetchTask(this, 6).execute(new Void[0]);
        } catch (Exception e) {
            Log.e("OptionsFlow", "onCreate crash", e);
        }
    }



    /**
     * Picks a suffix by magnitude: 1234567 gives 1.2M, 45600 gives 46K, 1500 gives 1.5K, and 999
     * or any negative value prints as a plain integer. Rounding can raise the shown value, so 9999
     * gives 10.0K.
     */
    public static String formatVolume(long volume) {
        if (volume >= 1_000_000) {
            return String.format(Locale.US, "%.1fM", volume / 1_000_000.0);
        } else if (volume >= 10_000) {
            return String.format(Locale.US, "%.0fK", volume / 1_000.0);
        } else if (volume >= 1_000) {
            return String.format(Locale.US, "%.1fK", volume / 1_000.0);
        }
        return String.valueOf(volume);
    }
}
