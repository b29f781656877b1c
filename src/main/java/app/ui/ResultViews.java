/*
 * Row holder for a message row: titleView shows the content, valueView the time and detailView the
 * type.
 */
package app.ui;

import android.widget.TextView;

public final class ResultViews {
    public TextView titleView;
    public TextView valueView;
    public TextView detailView;
}
