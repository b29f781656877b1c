/*
 * Handles retry clicks by mode. Mode 0 reloads the debate screen held by a FetchTask's target.
 * Mode 1 hides the offline layout and reloads the main web view. Other modes reload the stock
 * detail screen.
 */
package app.ui;

import android.view.View;

import com.norteno.monitor.DebateActivity;
import com.norteno.monitor.MainActivity;
import com.norteno.monitor.StockDetailActivity;

public final class ClickHandler implements View.OnClickListener {
  public final int mode;
  public final Object target;

  public ClickHandler(int n, Object object) {
    this.mode = n;
    this.target = object;
  }

  @Override
  public final void onClick(View view) {
     Object target = this.target;
    switch (this.mode) {
      case 0:
        DebateActivity debate = (DebateActivity) ((FetchTask) target).target;
        AppUtils.reloadData(debate);
        return;
      case 1:
        target = (MainActivity) target;
        ((MainActivity) target).ready = false;
        ((MainActivity) target).offlineLayout.setVisibility(View.GONE);
        // A web view with no page or a blank page has nothing to reload, so the rank page is
        // loaded instead; otherwise the current page is reloaded.
        if (((MainActivity) target).webView.getUrl() == null || "about:blank".equals(((MainActivity) target).webView.getUrl())) {
          ((MainActivity) target).webView.loadUrl("https://app.stockwatch.example/m/#/rank");
        } else {
          ((MainActivity) target).webView.reload();
        }
        return;
      default:
        AppUtils.reloadData((StockDetailActivity) target);
    }
  }
}
