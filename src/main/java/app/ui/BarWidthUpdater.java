/*
 * Sets a view's width from a ratio by reading the parent's width when it runs, so it must run
 * after layout or the width comes out as 0.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;

public final class BarWidthUpdater implements Runnable {

    public final ListItemAdapter owner;
    public final View view;
    public final double ratio;

    public BarWidthUpdater(ListItemAdapter owner, View view, double ratio) {
        this.owner = owner;
        this.view = view;
        this.ratio = ratio;
    }

    // Sizes the bar as a share of its parent's width, full width at a ratio of 20
    @Override
    public final void run() {
        View parent = (View) this.view.getParent();
        double totalWidth = parent.getWidth();
        // Example: ratio 5 on a 400 px parent gives 0.25 and a 100 px width, while ratio 30 is
        // capped at 1.0, the full parent width.
        double share = Math.min(1.0d, this.ratio / 20.0d);
        ViewGroup.LayoutParams lp = this.view.getLayoutParams();
        lp.width = (int) (share * totalWidth);
        this.view.setLayoutParams(lp);
    }
}
