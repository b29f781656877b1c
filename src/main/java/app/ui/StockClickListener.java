/*
 * Opens the stock detail for the stored symbol and name when the view is clicked, always passing
 * "us" as the fourth argument.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

public final class StockClickListener implements View.OnClickListener {
  public final String name;
  public final Activity activity;
  public final String symbol;
  public StockClickListener(Activity activity, String symbol, String name) {
    this.activity = activity;
    this.symbol = symbol;
    this.name = name;
  }

  @Override
  public final void onClick(View view) {
    AppUtils.openStockDetail(this.activity, this.symbol, this.name, "us");
  }
}
