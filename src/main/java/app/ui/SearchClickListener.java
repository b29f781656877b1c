/*
 * Sends a click to one of six SearchActivity handlers chosen by the index given at construction,
 * so one listener instance serves one view.
 */
package app.ui;

import android.view.View;

import com.norteno.monitor.SearchActivity;

public final class SearchClickListener implements View.OnClickListener {
    public final int index;
    public final SearchActivity activity;
    public SearchClickListener(SearchActivity activity, int index) { this.index = index; this.activity = activity; }
    @Override
    public final void onClick(View v) {
        switch (index) {
            case 0: activity.onBackClicked(v); break;
            case 1: activity.onSearchClicked(v); break;
            case 2: activity.onVoiceClicked(v); break;
            case 3: activity.onExample1Clicked(v); break;
            case 4: activity.onExample2Clicked(v); break;
            // Any index outside 0 to 4, including negative ones, goes to the third example
            // handler.
            default: activity.onExample3Clicked(v); break;
        }
    }
}
