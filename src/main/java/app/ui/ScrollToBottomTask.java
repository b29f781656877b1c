/*
 * Scrolls a results ScrollView to its end once the views just added have been laid out. The index
 * only tells the posting screens apart: 0 backtest, 1 strategy.
 */
package app.ui;

import android.view.View;
import android.widget.ScrollView;

public final class ScrollToBottomTask implements Runnable {
    public final ScrollView scrollView;

    public ScrollToBottomTask(ScrollView scrollView, int index) {
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }
}
