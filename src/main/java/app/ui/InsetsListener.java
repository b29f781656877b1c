/*
 * Reads the window insets on the content view of a BaseActivity (API 35 draws edge to edge). The
 * side system-bar and cutout insets become the activity's extra left and right padding, which is
 * then applied to every child of the content view; the top inset and whether the navigation bar
 * shows are recorded on the activity. The insets are passed on unconsumed.
 */
package app.ui;

import android.graphics.Insets;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final BaseActivity activity;
    public final ViewGroup content;

    public InsetsListener(BaseActivity activity, ViewGroup content) {
        this.activity = activity;
        this.content = content;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        activity.extraPaddingLeft = bars.left;
        activity.extraPaddingRight = bars.right;
        activity.topInset = bars.top;
        activity.navigationBarVisible = insets.isVisible(WindowInsets.Type.navigationBars());
        for (int i = 0; i < content.getChildCount(); i++) {
            activity.applyPadding(content.getChildAt(i));
        }
        return insets;
    }
}
