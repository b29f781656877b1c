/*
 * Shows a news feed. onCreate binds the buttons, progress bar and item container, wires back and
 * refresh through NewsClickListener, and loads with the spinner shown. loadNews passes its
 * showProgress flag on to a LoadTask. refreshHandler posts a TaskRunnable 60 seconds after each
 * resume and drops it again on pause.
 */
package com.norteno.monitor;

import app.client.net.TaskRunnable;

import app.ui.AppUtils;
import app.ui.BaseActivity;
import app.ui.LoadTask;
import app.ui.NewsClickListener;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class NewsActivity extends BaseActivity {
    public Button backButton, refreshButton;
    public ProgressBar progressBar;

    public LinearLayout container;

    /**
     * Created in onCreate on the main thread, so it posts to the main looper. onResume calls
     * postDelayed on it directly.
     */
    public Handler refreshHandler;
    public static final int DEFAULT_FLAG = 0;

    public final int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("activity_news", "layout", getPackageName()));
        
        backButton = (Button) findViewById(getResources().getIdentifier("btnBack", "id", getPackageName()));
        refreshButton = (Button) findViewById(getResources().getIdentifier("btnRefresh", "id", getPackageName()));
        progressBar = (ProgressBar) findViewById(getResources().getIdentifier("progressBar", "id", getPackageName()));
        container = (LinearLayout) findViewById(getResources().getIdentifier("container", "id", getPackageName()));


        backButton.setText(R.string.back);
        refreshButton.setText(R.string.refresh);



        backButton.setOnClickListener(new NewsClickListener(this, 0));
        refreshButton.setOnClickListener(new NewsClickListener(this, 1));
        AppUtils.applyBottomTabBar(this, "news");

        refreshHandler = new Handler();
        loadNews(true);
    }

    /**
     * The View parameter gives this method and onRefreshClicked the signature Android requires for
     * handlers named by android:onClick.
     */
    public void onBackClicked(View view) {
            finish();
        }

    public void onRefreshClicked(View view) {
        loadNews(true);
    }

    /**
     * With showProgress true, the spinner appears and existing items are removed before loading.
     * With false, the current items stay on screen while the LoadTask runs.
     */
    public final void loadNews(final boolean showProgress) {
        if (showProgress) {
            progressBar.setVisibility(View.VISIBLE);
            container.removeAllViews();
        }
        new LoadTask(this, showProgress, DEFAULT_FLAG).execute();
    }





    @Override
    public final void onPause() {
        super.onPause();
        if (refreshHandler != null) {
            // A null token removes every pending callback and message, so the delayed refresh
            // cannot fire while the activity is paused.
            refreshHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Schedule a refresh after 60 seconds
        if (refreshHandler != null) {
            // Clearing first means repeated resumes leave only one refresh pending.
            refreshHandler.removeCallbacksAndMessages(null);
        }
        refreshHandler.postDelayed(new TaskRunnable(11, this), 60000L);
    }

}
