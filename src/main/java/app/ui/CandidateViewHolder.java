/*
 * Row holder for a candidate row, kept as the row's tag so a recycled row skips findViewById.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

public final class CandidateViewHolder {
    public TextView nameText;
    public TextView priceText;
    public TextView changeText;
    public TextView signalBadge;
    public TextView shelfBadge;
    public TextView signalTypeText;
    public TextView safetyText;
    public View stripeView;
    public TextView horizonBadge;
    public TextView debateButton;
}
