/*
 * Click listener for NewsActivity's buttons: index 0 is the back button, any other value the
 * refresh button.
 */
package app.ui;

import android.view.View;

import com.norteno.monitor.NewsActivity;

public final class NewsClickListener implements View.OnClickListener {
    public final NewsActivity activity;
    public final int index;

    public NewsClickListener(NewsActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        switch (index) {
            case 0:
                activity.onBackClicked(view);
                return;
            default:
                activity.onRefreshClicked(view);
        }
    }
}
