/*
 * Opens a stock detail screen, fills the What If form with an amount of 2000 and the spinner entry
 * at index 2, submits it, and reads the message of the dialog that follows. It then recomputes the
 * expected result from 180 days of chart bars: the buy bar is the first on or after 90 days before
 * the last bar, and the value is that many shares at the last close. It checks the buy line, the
 * amount and value line, and the trailing percentage.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import java.time.LocalDate;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WhatIfTest extends ScreenTestBase {
    @Test
    public void amountAndDaysGiveTheHypotheticalResultOnScreen() throws Exception {
        StockDetailActivity a = detail("NVDA", "us");
        click(a, "What If Calculator");
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        findKind(form.getWindow().getDecorView(), EditText.class).setText("2000");
        findKind(form.getWindow().getDecorView(), Spinner.class).setSelection(2);
        press(form, DialogInterface.BUTTON_POSITIVE);
        // The result is a different dialog from the form, so the wait only ends once the latest
        // dialog is no longer the form and is showing.
        assertTrue(settle(() -> ShadowAlertDialog.getLatestAlertDialog() != form
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        String shown = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        JSONArray bars = get("https://app.chartservice.example/api/app/kline/NVDA?days=180").getJSONArray("data");
        JSONObject last = bars.getJSONObject(bars.length() - 1);
        LocalDate start = LocalDate.parse(last.getString("time")).minusDays(90);
        JSONObject buy = null;
        // Bars are taken in array order from index 0, and the buy bar is the first whose date is
        // not before start, so a start date with no bar picks the next dated bar.
        for (int i = 0; buy == null; i++) {
            if (!LocalDate.parse(bars.getJSONObject(i).getString("time")).isBefore(start)) buy = bars.getJSONObject(i);
        }
        // For example, a buy close of 100 and a last close of 150 give 2000 / 100 * 150 = 3000.
        double value = 2000 / buy.getDouble("close") * last.getDouble("close");
        assertTrue(shown, shown.startsWith("Bought NVDA on " + buy.getString("time")));
        assertTrue(shown, shown.contains(String.format(Locale.US, "for $2,000.00\nWorth on %s at $%.2f: $%,.2f",
                last.getString("time"), last.getDouble("close"), value)));
        // The change is (value - 2000) / 2000 * 100, which simplifies to dividing by 20, so 3000
        // gives "(+50.00%)", compared with the text after the message's last space.
        assertEquals(String.format(Locale.US, "(%+.2f%%)", (value - 2000) / 20), shown.substring(shown.lastIndexOf(' ') + 1));
    }
}
