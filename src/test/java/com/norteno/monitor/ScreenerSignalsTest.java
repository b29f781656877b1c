/*
 * Drives the screener list against TestBackend. The first test checks that the loaded list is
 * ordered by descending score, that a poll refills a cleared list without a manual refresh, and
 * that tapping a row opens stock detail with that row's code. The second test checks that a
 * refused load shows the failure text and hides the list. It then checks that a later failing poll
 * keeps the items already shown.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import app.ui.AppUtils;
import app.ui.ScreenerItem;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenerSignalsTest extends ScreenTestBase {
    @Test
    public void signalsByScorePolledEveryTwoSecondsSignedOut() throws Exception {
        ScreenerActivity a = open(ScreenerActivity.class);
        assertTrue(settle(() -> !a.items.isEmpty()));
        assertEquals("3 stocks  |  2025-06-13", a.infoText.getText().toString());
        // Each adjacent pair must have a non-increasing score, so equal scores are allowed.
        for (int i = 1; i < a.items.size(); i++) {
            assertTrue(((ScreenerItem) a.items.get(i - 1)).score >= ((ScreenerItem) a.items.get(i)).score);
        }
        assertEquals("Exxon Mobil Corp. (XOM)", texts(a.adapter.getView(0, null, a.listView)).get(0));

        // Clearing the items and overwriting the info text means only a poll can bring the list
        // back to three.
        a.items.clear();
        a.infoText.setText("kept");
        assertTrue("polled", settle(() -> a.items.size() == 3));
        View row = a.adapter.getView(0, null, a.listView);
        a.listView.performItemClick(row, 0, 0);
        Intent detail = started(a);
        assertEquals(StockDetailActivity.class.getName(), screen(detail));
        assertEquals("XOM", detail.getStringExtra("code"));
    }

    @Test
    public void aRefusedLoadShowsLoadFailedAndPollingKeepsTheList() throws Exception {
        // An unknown token makes the first load fail.
        AppUtils.saveAuth(app(), "expired-token", "old@mail.example");
        ScreenerActivity a = open(ScreenerActivity.class);
        assertTrue(settle(() -> a.emptyText.getText().toString().equals("Load failed, retry")));
        assertEquals(View.GONE, a.listView.getVisibility());
        TestBackend.signIn(a);
        a.findViewById(a.getIdByName("btnRefresh")).performClick();
        assertTrue(settle(() -> a.items.size() == 3 && a.listView.getVisibility() == View.VISIBLE));
        // After a good load the token is made unknown again. Advancing the main looper by two
        // seconds fires the poll, so loading turns true. When the poll ends, the three items and
        // the visible list must be unchanged.
        AppUtils.saveAuth(a, "expired-token", "old@mail.example");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(a.loading);
        assertTrue(settle(() -> !a.loading));
        assertEquals(3, a.items.size());
        assertEquals(View.VISIBLE, a.listView.getVisibility());
    }
}
