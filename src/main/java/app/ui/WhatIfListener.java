/*
 * Turns the what-if dialog's inputs into a WhatIfTask run. When the positive button is pressed, it
 * reads the amount text and the period spinner and maps the spinner position to a day count
 * through the dayOptions array. It then hands the stock code, the amount, the day count and the
 * dialog's result TextView to a new task.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.norteno.monitor.StockDetailActivity;

/**
 * Listener for the WhatIf dialog.
 * When the user clicks "Calculate" in the what-if dialog, this reads the amount and period
 * from the dialog inputs and starts a background task to compute the hypothetical returns.
 */
public final class WhatIfListener implements DialogInterface.OnClickListener {

    public final StockDetailActivity activity;
    public final EditText amountInput;
    public final int[] dayOptions;
    public final Spinner periodSpinner;
    public final String stockCode;
    public final TextView resultView;

    public WhatIfListener(StockDetailActivity activity, EditText amountInput, int[] dayOptions, Spinner periodSpinner, String stockCode, TextView resultView) {
        this.activity = activity;
        this.amountInput = amountInput;
        this.dayOptions = dayOptions;
        this.periodSpinner = periodSpinner;
        this.stockCode = stockCode;
        this.resultView = resultView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String amountText = amountInput.getText().toString().trim();
        // A blank field falls back to "1000". Unparseable text such as "12a" also ends up as 1000,
        // because the default set on the next line survives the failed parse.
        String amountStr = amountText.isEmpty() ? "1000" : amountText;

        double amount = 1000;
        try {
            amount = Double.parseDouble(amountStr);
        } catch (Exception e) {
            // Silently ignore parse errors for amount
        }
        int dayIndex = periodSpinner.getSelectedItemPosition();
        // The spinner position indexes dayOptions directly, so the array must line up with the
        // spinner's entries; for example, position 2 of {30, 60, 90, 180} gives 90.
        int days = dayOptions[dayIndex];

        WhatIfTask task = new WhatIfTask();
        task.code = stockCode;
        task.amount = amount;
        task.days = days;
        task.resultView = resultView;
        task.execute();
    }
}
