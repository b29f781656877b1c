/*
 * Tests the candidate list. The backend's data is split into a long tab and a short tab, and a
 * sort button cycles through three orders; the chosen order is kept across tab switches. Rows open
 * detail, option and debate screens, and the tools menu opens four other screens. The last test
 * starts with an unknown token and sees the load error. It then signs in, runs a DelayedPostTask
 * by hand to reload, and checks that pausing stops the timer. filteredItems is the visible, sorted
 * list that the assertions read.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.PopupMenu;
import app.ui.AppUtils;
import app.ui.Candidate;
import app.ui.DelayedPostTask;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class CandidatesTest extends ScreenTestBase {
    /**
     * Returns the visible codes in display order; the cast assumes filteredItems holds only
     * Candidate objects.
     */
    static List<String> codes(CandidatesActivity a) {
        List<String> out = new ArrayList<>();
        for (Object c : a.filteredItems) out.add(((Candidate) c).code);
        return out;
    }

    @Test
    public void rankedListWithSideTabsAndThreeSorts() throws Exception {
        CandidatesActivity a = open(CandidatesActivity.class);
        assertTrue(settle(() -> !a.filteredItems.isEmpty()));
        assertEquals(List.of("NVDA"), codes(a));
        // getView is called directly, so row 0 is rendered without waiting for layout.
        List<String> row = texts(a.candidateAdapter.getView(0, null, a.candidateList));
        assertEquals("#3  NVIDIA Corp. (NVDA)", row.get(0));
        assertTrue(row.contains("Structure 1/6"));
        assertTrue(row.stream().anyMatch(t -> t.startsWith("★★★★★ | 10 trading days")));

        a.shortTabButton.performClick();
        assertEquals(List.of("TSLA", "JPM"), codes(a));
        assertTrue(texts(a.candidateAdapter.getView(0, null, a.candidateList)).contains("SHORT"));
        // Sorting cycles through Composite, F9 rank, Structure and back to Composite; on the short
        // tab, F9 rank reverses the default order.
        a.sortButton.performClick();
        assertEquals("F9 rank", a.sortButton.getText().toString());
        assertEquals(List.of("JPM", "TSLA"), codes(a));
        a.longTabButton.performClick();
        // Leaving the short tab and coming back keeps the F9 rank order.
        a.shortTabButton.performClick();
        assertEquals(List.of("JPM", "TSLA"), codes(a));
        a.sortButton.performClick();
        assertEquals("Structure", a.sortButton.getText().toString());
        assertEquals(List.of("TSLA", "JPM"), codes(a));
        a.sortButton.performClick();
        assertEquals("Composite", a.sortButton.getText().toString());
        a.longTabButton.performClick();
        assertEquals(List.of("NVDA"), codes(a));
    }

    @Test
    public void rowsAndToolsMenuOpenTheirScreens() throws Exception {
        CandidatesActivity a = open(CandidatesActivity.class);
        assertTrue(settle(() -> !a.filteredItems.isEmpty()));
        View row = a.candidateAdapter.getView(0, null, a.candidateList);
        // A tap opens StockDetailActivity, while the long press below shows a three-item dialog.
        a.candidateList.performItemClick(row, 0, 0);
        assertEquals(StockDetailActivity.class.getName(), screen(started(a)));
        a.candidateList.getOnItemLongClickListener().onItemLongClick(a.candidateList, row, 0, 0);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Add to watchlist", "Chart", "Details"), Arrays.asList(((ShadowAlertDialog) shadowOf(d)).getItems()));
        d.dismiss();
        // The row's AI Debate button starts a screen with the row's code in the "code" extra.
        find(row, "AI Debate").performClick();
        assertEquals("NVDA", started(a).getStringExtra("code"));

        a.findViewById(CandidatesActivity.resolveId(a, "btnToolsMenu")).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        Class<?>[] screens = {BacktestActivity.class, StrategyActivity.class, SearchActivity.class, PortfolioActivity.class};
        // Menu items 0 to 3 map in order to the four entries of screens, and each listener call
        // returns true to mark the item handled.
        for (int i = 0; i < 4; i++) {
            assertTrue(shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i)));
            assertEquals(screens[i].getName(), screen(started(a)));
        }
    }

    @Test
    public void aFailedLoadShowsItsMessageAndTheTimerReloads() throws Exception {
        AppUtils.saveAuth(app(), "expired-token", "old@mail.example");
        CandidatesActivity a = open(CandidatesActivity.class);
        // A token the server does not know makes the first load fail, and the message shown starts
        // with the network-timeout text. After the failure the refresh button stays usable and the
        // refresh timer stays set.
        assertTrue(settle(() -> a.emptyText.getText().toString().startsWith("⚠️ Network timeout")));
        assertTrue(a.refreshButton.isEnabled());
        assertTrue(a.filteredItems.isEmpty());
        assertNotNull(a.refreshTimer);

        TestBackend.signIn(a);
        // Running a DelayedPostTask directly triggers the reload without waiting for the timer.
        new DelayedPostTask(a, 0).run();
        assertTrue(settle(() -> !a.filteredItems.isEmpty()));
        assertEquals(View.GONE, a.emptyText.getVisibility());
        // onPause clears refreshTimer and the loading flag, so nothing reloads in the background.
        a.onPause();
        assertNull(a.refreshTimer);
        assertFalse(a.loading);
    }
}
