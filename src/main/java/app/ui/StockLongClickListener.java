/*
 * Calls AppUtils.showStockActions on a long press with the stored symbol and name, "us" and a null
 * last argument.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

public final class StockLongClickListener implements View.OnLongClickListener {
  public final String name;
  public final Activity activity;
  public final String symbol;

  public StockLongClickListener(Activity activity, String symbol, String name) {
    this.activity = activity;
    this.symbol = symbol;
    this.name = name;
  }

  @Override
  public final boolean onLongClick(View view) {
    AppUtils.showStockActions(this.activity, this.symbol, this.name, "us", null);
    // Returning true consumes the long press, so no click follows it.
    return true;
  }
}
