/*
 * Builds the price-alert dialog for one stock and hands submission to StockDialogListener in mode
 * 0. Signed-out users instead get a prompt whose Sign In button is a SubscribeDialogClickListener
 * with code 2, and no alert dialog is built. Otherwise the dialog's price field and direction
 * spinner are passed straight to StockDialogListener, which reads them when Set Alert is pressed.
 */
package app.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.norteno.monitor.StockDetailActivity;

/**
 * Listener that sets a price alert for a specific stock.
 *
 * When the user clicks the "set price alert" button on the stock detail page,
 * this creates a dialog with a price input field and a direction selector.
 * If the user is not signed in, directs them to sign in first.
 */
public final class PriceAlertListener implements View.OnClickListener {

    public final StockDetailActivity activity;
    public final String symbol;
    public final double currentPrice;

    public PriceAlertListener(StockDetailActivity activity, String symbol, double currentPrice) {
        this.activity = activity;
        this.symbol = symbol;
        this.currentPrice = currentPrice;
    }

    @Override
    public void onClick(View v) {
        // A current price of zero or below falls back to the activity's lastValue, which is then
        // used for both the hint and the prefilled input.
        double defaultPrice = currentPrice > 0 ? currentPrice : activity.lastValue;

        // Check if user is logged in before allowing alert management
        if (!AppUtils.isLoggedIn(activity)) {
            new AlertDialog.Builder(activity)
                .setTitle("Sign In Required")
                .setMessage("Price alerts are saved to your account. Please sign in to set or manage alerts.")
                .setPositiveButton("Sign In", new SubscribeDialogClickListener(activity, 2))
                .setNegativeButton("Cancel", null)
                .show();
            return;
        }

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(activity.dp(20), activity.dp(10), activity.dp(20), activity.dp(10));

        // Hint with current price
        TextView hintView = new TextView(activity);
        hintView.setText("Current: $" + String.format("%.2f", defaultPrice));
        hintView.setTextColor(Color.parseColor("#B0B0B0"));
        hintView.setTextSize(12);
        hintView.setPadding(0, 0, 0, activity.dp(8));
        layout.addView(hintView);

        // Price input (pre-filled with current price)
        EditText priceInput = new EditText(activity);
        priceInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        priceInput.setHint("Alert price");
        // Prefilled with two decimals; for example, 12.3 becomes "12.30". Accepting the default
        // therefore sets an alert at the shown price.
        priceInput.setText(String.format("%.2f", defaultPrice));
        layout.addView(priceInput);

        // Direction spinner: above/below
        String[] directions = {
            "Above (price goes up)",
            "Below (price goes down)"
        };
        // The entry order matters, because StockDialogListener maps position 0 to "above" and any
        // other position to "below".
        Spinner dirSpinner = new Spinner(activity);
        dirSpinner.setAdapter(new ArrayAdapter<>(
            activity,
            android.R.layout.simple_spinner_dropdown_item,
            directions
        ));
        layout.addView(dirSpinner);

        // Set Alert receives the same EditText and Spinner instances that were added to the
        // layout. The listener therefore sees whatever the user entered when the button is
        // pressed; Cancel just closes the dialog.
        new AlertDialog.Builder(activity)
            .setTitle("Price Alert for " + symbol)
            .setView(layout)
            .setPositiveButton("Set Alert", new StockDialogListener(activity, priceInput, dirSpinner, symbol))
            .setNegativeButton("Cancel", null)
            .show();
    }
}
