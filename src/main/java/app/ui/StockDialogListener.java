/*
 * Handles the positive button of two dialogs, with the branch chosen by whichever constructor
 * built the listener. Mode 0 validates a price and starts a PriceAlertTask, and any other mode
 * validates a ticker and adds it to the watchlist. The activity is stored as a BaseActivity and
 * cast back in onClick, so each constructor's activity type must match the branch that will run.
 * The extra field holds a String symbol in mode 0 and the name EditText in mode 1.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.norteno.monitor.StockDetailActivity;
import com.norteno.monitor.WatchlistActivity;

/**
 * DialogInterface.OnClickListener that handles both price alerts
 * (in StockDetailActivity) and adding stocks to watchlist (in WatchlistActivity).
 *
 * For the price alert dialog: creates a PriceAlertTask and starts it.
 * For the add stock dialog: adds the stock to the watchlist and refreshes the list.
 */
public final class StockDialogListener implements DialogInterface.OnClickListener {

    public final BaseActivity activity;
    public final EditText primaryInput;
    public final Spinner directionSpinner;
    public final Object extra;
    /**
     * Set only by the constructors, to 0 or 1. onClick treats any value other than 0 as the
     * add-stock case.
     */
    public final int mode;

    /**
     * Constructor for price alert dialog (mode 0).
     * @param activity must be StockDetailActivity
     * @param priceInput EditText containing the price
     * @param directionSpinner Spinner with above/below options
     * @param symbol the stock symbol for the alert
     */
    public StockDialogListener(StockDetailActivity activity, EditText priceInput, Spinner directionSpinner, String symbol) {
        this.mode = 0;
        this.activity = activity;
        this.primaryInput = priceInput;
        this.directionSpinner = directionSpinner;
        this.extra = symbol;
    }

    /**
     * Constructor for add stock dialog (mode 1).
     * @param activity must be WatchlistActivity
     * @param symbolInput EditText containing the ticker symbol
     * @param nameInput EditText containing the display name
     * @param directionSpinner Spinner whose selection is read but not used in this mode
     */
    public StockDialogListener(WatchlistActivity activity, EditText symbolInput, EditText nameInput, Spinner directionSpinner) {
        this.mode = 1;
        this.activity = activity;
        this.primaryInput = symbolInput;
        this.directionSpinner = directionSpinner;
        this.extra = nameInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                StockDetailActivity act = (StockDetailActivity) activity;
                String priceStr = primaryInput.getText().toString().trim();
                if (priceStr.isEmpty()) {
                    Toast.makeText(act, "Please enter a price", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Starting at NaN lets the single check below reject both unparseable and
                // non-positive prices. For example, "abc" stays NaN and "-5" fails price <= 0, and
                // both show the same toast.
                double price = Double.NaN;
                try { price = Double.parseDouble(priceStr); } catch (NumberFormatException e) {
                    // Price will be NaN, caught by the check below
                }
                if (Double.isNaN(price) || price <= 0) {
                    Toast.makeText(act, "Please enter a price", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Spinner position 0 maps to "above"; any other position maps to "below".
                String condition = directionSpinner.getSelectedItemPosition() == 0 ? "above" : "below";
                String symbol = (String) extra;
                PriceAlertTask task = new PriceAlertTask(act, symbol, price, condition);
                task.execute();
                break;
            }
            default: {
                WatchlistActivity act = (WatchlistActivity) activity;
                String symbol = primaryInput.getText().toString().trim();
                String name = ((EditText) extra).getText().toString().trim();
                directionSpinner.getSelectedItemPosition();
                // Every stock added here is stored with the segment "us", whatever the spinner
                // shows.
                String segment = "us";
                if (symbol.isEmpty()) {
                    Toast.makeText(act, "Enter ticker symbol", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A blank display name falls back to the ticker, so "XYZ" with an empty name is
                // saved and announced as "XYZ".
                if (name.isEmpty()) name = symbol;
                java.util.List<String> checkItems = AppUtils.getWatchlist(act);
                // The current list size decides whether another entry may be added. When
                // canAddWatchlistItem returns false, nothing is added, no toast appears and the
                // list is not reloaded.
                if (AppUtils.canAddWatchlistItem(act, checkItems.size())) {
                    AppUtils.addToWatchlist(act, symbol, name, segment);
                    Toast.makeText(act, "Added " + name, Toast.LENGTH_SHORT).show();
                    // Reloads the activity's list so the new entry shows at once.
                    act.loadWatchlist();
                }
                break;
            }
        }
    }
}
