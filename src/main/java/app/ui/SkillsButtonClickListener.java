/*
 * Handles taps that fill a skills layout for one symbol. Mode 0, and any mode above 1, delegates
 * to ViewFactory.reload. Mode 1 is the default of the three-argument constructor. It shows a
 * loading line and starts a DataLoaderTask through its symbol-first constructor, which selects
 * that task's mode 0 rather than the reload path.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

public final class SkillsButtonClickListener implements View.OnClickListener {

    public final int mode;
    public final LinearLayout layout;
    public final BaseActivity context;
    public final String symbol;

    public SkillsButtonClickListener(BaseActivity context, String symbol, LinearLayout layout, int mode) {
        this.mode = mode;
        this.context = context;
        this.symbol = symbol;
        this.layout = layout;
    }

    public SkillsButtonClickListener(BaseActivity context, String symbol, LinearLayout layout) {
        this.mode = 1;
        this.layout = layout;
        this.context = context;
        this.symbol = symbol;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0 -> ViewFactory.reload(context, symbol, layout);
            case 1 -> {
                layout.removeAllViews();
                layout.addView(ViewFactory.createTextView(context, "Loading…", 12, ViewFactory.mutedText));
                String localSymbol = symbol;
                new Thread(new DataLoaderTask(localSymbol, context, layout)).start();
            }
            default -> ViewFactory.reload(context, symbol, layout);
        }
    }
}
