/*
 * Gives each view added to a BaseActivity's content view the activity's current extra side
 * padding, so views added after the last inset change line up with the rest.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;

public final class HierarchyListener implements ViewGroup.OnHierarchyChangeListener {
    public final BaseActivity activity;

    public HierarchyListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChildViewAdded(View parent, View child) {
        activity.applyPadding(child);
    }

    @Override
    public final void onChildViewRemoved(View parent, View child) {
        // Nothing to undo: the child's original padding stays cached, so adding it back later
        // does not stack the extra padding twice.
    }
}
