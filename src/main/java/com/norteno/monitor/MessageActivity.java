/*
 * Lists messages in a ListView and keeps them refreshed. onCreate binds the views, connects a
 * MultiListAdapter to the shared messages list, loads once and starts a Timer that runs a
 * DelayedPostTask every 30 seconds. The refresh button and loadMessages both go through this
 * activity. The timer is cancelled in onPause and onDestroy so that its background thread stops.
 */
package com.norteno.monitor;

import app.ui.AppUtils;
import app.ui.BaseActivity;
import app.ui.ClickActionListener;
import app.ui.DelayedPostTask;
import app.ui.FetchTask;
import app.ui.MultiListAdapter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;

public class MessageActivity extends BaseActivity {

    public ListView messageList;

    public TextView emptyView;

    public Button refreshButton;

    public Timer refreshTimer;



    public MultiListAdapter messageAdapter;

    /**
     * Handed to the adapter in onCreate. The field is final, so the list object never changes,
     * only its contents.
     */
    public final ArrayList messages = new ArrayList<>();

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread even when it
     * is posted from the timer's thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override

    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(getResources().getIdentifier("activity_message", "layout", getPackageName()));

        AppUtils.applyBottomTabBar(this, "messages");



        messageList = (ListView) findViewById(getResources().getIdentifier("listMessages", "id", getPackageName()));

        emptyView = (TextView) findViewById(getResources().getIdentifier("txtMsgEmpty", "id", getPackageName()));

        refreshButton = (Button) findViewById(getResources().getIdentifier("btnMsgRefresh", "id", getPackageName()));



        messageAdapter = new MultiListAdapter(this, messages, 2);

        messageList.setAdapter(messageAdapter);

        // The ListView shows emptyView in place of rows whenever the adapter reports no items.
        messageList.setEmptyView(emptyView);



        refreshButton.setText(R.string.refresh);

        refreshButton.setOnClickListener(new ClickActionListener(this, 4));



        loadMessages();



        // Start auto refresh timer

        if (refreshTimer != null) {

            refreshTimer.cancel();

            refreshTimer.purge();

        }

        // Any earlier timer is cancelled and purged above, so only one timer ever schedules the
        // refresh task.
        refreshTimer = new Timer();

        // The first run comes 30000 ms from now and then repeats every 30000 ms. At a fixed rate,
        // late runs are executed back to back to catch up.
        refreshTimer.scheduleAtFixedRate(new DelayedPostTask(this, 2), 30000L, 30000L);

    }







    @Override

    public final void onDestroy() {

        super.onDestroy();

        if (refreshTimer != null) {

            refreshTimer.cancel();

            // Set to null after cancel because a cancelled Timer cannot schedule tasks again.
            refreshTimer = null;

        }

    }



    @Override

    public final void onPause() {

        super.onPause();

        if (refreshTimer != null) {

            refreshTimer.cancel();

            refreshTimer = null;

        }

    }



    @Override

    public final void onResume() {

        super.onResume();

        loadMessages();

        // onPause cancelled the timer, so it is started again here.
        if (refreshTimer == null) {

            refreshTimer = new Timer();

            refreshTimer.scheduleAtFixedRate(new DelayedPostTask(this, 2), 30000L, 30000L);

        }

    }

    public final void loadMessages() {

        new FetchTask(this, 5).execute(new Void[0]);

    }

}
