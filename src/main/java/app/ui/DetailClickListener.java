/*
 * Handles two buttons on the stock detail screen, chosen by the action code. Code 0 builds the
 * What If dialog and wires its Calculate button to a WhatIfListener. Any other code opens
 * ChartActivity for the activity's chart symbol. The dialog's views are created fresh on every
 * click and passed by reference to WhatIfListener, which reads them when Calculate is pressed.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norteno.monitor.ChartActivity;
import com.norteno.monitor.StockDetailActivity;

public final class DetailClickListener implements View.OnClickListener {
    public final int action;
    public final StockDetailActivity activity;
    public final String symbol;
    public DetailClickListener(StockDetailActivity activity, String symbol, int action) {
        this.action = action;
        this.activity = activity;
        this.symbol = symbol;
    }
    @Override
    public void onClick(View v) {
        switch (action) {
            case 0: {
                // What-if calculator dialog
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(activity.dp(20), activity.dp(16), activity.dp(20), activity.dp(16));
                EditText amountInput = new EditText(activity);
                amountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // Prefilled with 1000, the same amount WhatIfListener falls back to when the field
                // is blank or unparseable.
                amountInput.setText("1000");
                amountInput.setHint("Investment Amount ($)");
                layout.addView(amountInput);
                Spinner periodSpinner = new Spinner(activity);
                String[] periods = {"30 days", "60 days", "90 days", "180 days"};
                // Must stay index-aligned with periods, because WhatIfListener looks up the
                // selected spinner position in this array; "90 days" at position 2 maps to 90.
                int[] days = {30, 60, 90, 180};
                periodSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, periods));
                layout.addView(periodSpinner);
                TextView resultView = new TextView(activity);
                resultView.setTextSize(11);
                resultView.setTextColor(Color.parseColor("#E8E8E8"));
                resultView.setPadding(activity.dp(0), activity.dp(12), activity.dp(0), activity.dp(0));
                // Hidden at first; the view is handed through WhatIfListener to the task it
                // starts.
                resultView.setVisibility(View.GONE);
                layout.addView(resultView);
                new AlertDialog.Builder(activity).setTitle("What If? " + symbol).setView(layout).setPositiveButton("Calculate", new WhatIfListener(activity, amountInput, days, periodSpinner, symbol, resultView)).setNegativeButton("Close", null).show();
                break;
            }
            default: {
                // Opens the chart screen
                try {
                    Intent chartIntent = new Intent(activity, ChartActivity.class);
                    // The chart symbol is sent under both stock_code and code. The name falls back
                    // to this listener's symbol when displayName is null.
                    chartIntent.putExtra("stock_code", activity.chartSymbol);
                    chartIntent.putExtra("code", activity.chartSymbol);
                    String displayName = activity.displayName != null ? activity.displayName : symbol;
                    chartIntent.putExtra("stock_name", displayName);
                    chartIntent.putExtra("market", activity.isUsMarket() ? "us" : "cn");
                    activity.startActivity(chartIntent);
                } catch (Exception e) {
                    Toast.makeText(activity, "Chart unavailable", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }
}
