/*
 * Writes a price and percent change into one of two detail screens. Mode 0 casts target to
 * IndexDetailActivity and any other mode casts it to StockDetailActivity, so mode and target type
 * must match. It updates views, so it has to run on the main thread.
 */
package app.ui;

import android.graphics.Color;

import com.norteno.monitor.IndexDetailActivity;
import com.norteno.monitor.StockDetailActivity;

public final class PriceUpdater implements Runnable {
    public final int mode;
    public final BaseActivity target;
    public final double price;
    public final double changePercent;

    public PriceUpdater(BaseActivity target, double price, double changePercent, int mode) {
        this.mode = mode;
        this.target = target;
        this.price = price;
        this.changePercent = changePercent;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                IndexDetailActivity act = (IndexDetailActivity) target;
                act.priceView.setText(String.format("%.2f", price));
                String sign = changePercent >= 0.0 ? "+" : "";
                // For example, 1.234 shows +1.23% and -0.5 shows -0.50%. Zero counts as positive
                // and gets the plus sign and the positive color.
                act.changeView.setText(sign + String.format("%.2f", changePercent) + "%");
                act.changeView.setTextColor(Color.parseColor(changePercent >= 0.0 ? "#00CC66" : "#FF4444"));
                return;
            default:
                StockDetailActivity stockAct = (StockDetailActivity) target;
                // Non-positive prices are still displayed but do not overwrite lastValue, so the
                // last positive price is kept.
                if (price > 0.0) {
                    stockAct.lastValue = price;
                }
                // Each view is null-checked and updated on its own, so a missing header does not
                // stop the subtitle update.
                if (stockAct.subtitleText != null) {
                    stockAct.subtitleText.setText(String.format("%.2f", price));
                    stockAct.subtitleText.setTextColor(changePercent >= 0.0 ? Color.parseColor("#00CC66") : Color.parseColor("#FF4444"));
                }
                if (stockAct.headerText != null) {
                    // The %+ flag always prints a sign, so 0.0 gives "  +0.00%", and the two
                    // leading spaces are part of the text.
                    stockAct.headerText.setText(String.format("  %+.2f%%", changePercent));
                    stockAct.headerText.setTextColor(changePercent >= 0.0 ? Color.parseColor("#00CC66") : Color.parseColor("#FF4444"));
                }
        }
    }
}
