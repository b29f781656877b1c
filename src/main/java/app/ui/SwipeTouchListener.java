/*
 * Lets a child view keep its touch gesture away from the parent until the movement is clearly
 * vertical, and then releases it so the parent can scroll. It always returns false, so the view's
 * own touch handling still runs.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

public final class SwipeTouchListener implements View.OnTouchListener {
    public final float touchSlop;
    /**
     * Hold the position of the latest ACTION_DOWN; moves are measured from this point.
     */
    public float downX;
    public float downY;

    public SwipeTouchListener(float touchSlop) {
        this.touchSlop = touchSlop;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Keep the parent from intercepting this gesture
                v.getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Only single-finger moves are measured; multi-touch keeps interception blocked,
                // as set on ACTION_POINTER_DOWN.
                if (event.getPointerCount() == 1) {
                    float dx = Math.abs(event.getX() - downX);
                    float dy = Math.abs(event.getY() - downY);
                    // The release needs both tests: with slop 10 and dx 20, a dy of 31 hands over
                    // because it exceeds 30, but a dy of 25 does not.
                    if (dy > touchSlop && dy > dx * 1.5f) {
                        // Mostly vertical gesture — let the parent take it over
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The block is lifted at the end of every gesture, so the next one starts with
                // parent interception allowed.
                v.getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Multi-touch — disallow interception
                v.getParent().requestDisallowInterceptTouchEvent(true);
                break;
        }
        return false;
    }
}
