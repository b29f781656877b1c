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
            case 0: activity._lambda$onCreate$0(v); break;
            case 1: activity._lambda$onCreate$1(v); break;
            case 2: activity._lambda$onCreate$3(v); break;
            case 3: activity._lambda$onCreate$4(v); break;
            case 4: activity._lambda$onCreate$5(v); break;
            default: activity._lambda$onCreate$6(v); break;
        }
    }
}
