/*
 * One click listener for the refresh and back buttons of several screens. The code fixes the host
 * screen and what a tap does there: reload its data, go back, or open the plans screen.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.norteno.monitor.CatalystActivity;
import com.norteno.monitor.DebateActivity;
import com.norteno.monitor.MessageActivity;
import com.norteno.monitor.NewsDetailActivity;
import com.norteno.monitor.OnboardingActivity;
import com.norteno.monitor.PortfolioActivity;
import com.norteno.monitor.PositionActivity;
import com.norteno.monitor.ScreenerActivity;
import com.norteno.monitor.SubscribeActivity;

public final class ClickActionListener implements View.OnClickListener {
    public final BaseActivity activity;
    public final int code;

    public ClickActionListener(BaseActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public final void onClick(View view) {
        switch (code) {
            case 0:
                ((CatalystActivity) activity).loadData();
                return;
            case 2:
                ((DebateActivity) activity).onBackClick(view);
                return;
            case 3:
                // MarketActivity has no load method of its own; a refresh starts the same task
                // as onCreate.
                new FetchTask(activity, 4).execute(new Void[0]);
                return;
            case 4:
                ((MessageActivity) activity).loadMessages();
                return;
            case 5:
                ((NewsDetailActivity) activity).onBackClicked(view);
                return;
            case 6:
                activity.startActivity(new Intent(activity, SubscribeActivity.class));
                return;
            case 7:
                ((OnboardingActivity) activity).updateStartButton(view);
                return;
            case 8:
                new FetchTask(activity, 6).execute(new Void[0]);
                return;
            case 9:
                ((PortfolioActivity) activity).backClick(view);
                return;
            case 10:
                ((PositionActivity) activity).loadData();
                return;
            case 11:
                ((ScreenerActivity) activity).onRefreshClick(view);
                return;
            default:
                // Codes 1 (chart) and 12 (support) close the screen.
                activity.finish();
        }
    }
}
