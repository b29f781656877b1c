/*
 * Opens NewsDetailActivity for one news row, passing its title, url, summary and time as string
 * extras under those same keys. One instance is created per row in DeferredUiUpdate mode 0, and
 * only for rows whose url is non-empty.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.norteno.monitor.IndexDetailActivity;
import com.norteno.monitor.NewsDetailActivity;

public final class NewsItemClickListener implements View.OnClickListener {
    public final IndexDetailActivity activity;
    public final String title;
    public final String url;
    public final String summary;
    public final String time;

    public NewsItemClickListener(IndexDetailActivity activity, String title, String url, String summary, String time) {
        this.activity = activity;
        this.title = title;
        this.url = url;
        this.summary = summary;
        this.time = time;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(activity, NewsDetailActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("summary", summary);
        intent.putExtra("time", time);
        activity.startActivity(intent);
    }
}
