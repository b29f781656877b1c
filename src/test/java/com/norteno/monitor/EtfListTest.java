/*
 * Opens the ETF list on the test backend and checks the environment and update labels, the six
 * texts of the top row, the Sub Pool label of row 4, and that a row click opens stock detail with
 * that row's code.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EtfListTest extends ScreenTestBase {
    @Test
    public void poolLabelRowsAndTopPicksOpenDetail() throws Exception {
        EtfActivity a = open(EtfActivity.class);
        // Waits until the test backend's five rows are in the adapter.
        assertTrue(settle(() -> a.adapter.getCount() == 5));
        assertEquals("Env: Risk-off | Pool: defensive | Macro: -1", a.envLabel.getText().toString());
        assertEquals("Updated: 2025-06-13 20:05:00", a.updateTimeText.getText().toString());
        List<String> top = texts(a.adapter.getView(0, null, a.listView));
        assertEquals(List.of("iShares 20+ Year Treasury Bond ETF(TLT)", "Total: 82.6", "80.610", "-0.69%",
                "Trend 100 | Mom 77 | Vol 59 | bullish | Stop 75.790(6.0%)", "★Top Pick defensive"), top);
        assertEquals("Sub Pool", texts(a.adapter.getView(4, null, a.listView)).get(5));

        View row = a.adapter.getView(2, null, a.listView);
        // Clicking row 2 opens stock detail with its code, SPY.
        a.listView.performItemClick(row, 2, 2);
        Intent detail = started(a);
        assertEquals(StockDetailActivity.class.getName(), screen(detail));
        assertEquals("SPY", detail.getStringExtra("code"));
    }
}
