/*
 * Dispatches clicks on the candidates screen by a mode set at construction: 0 reloads the
 * candidates, 1 advances the sort, and 2, 3 and anything higher call the screen's three handler
 * methods.
 */
package app.ui;

import android.view.View;

import com.norteno.monitor.CandidatesActivity;

public final class CandidatesClickListener implements View.OnClickListener {

    public final int mode;
    public final CandidatesActivity activity;

    public CandidatesClickListener(CandidatesActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0 -> activity.loadCandidates();
            case 1 -> {
                // Cycle through the three sort modes
                int nextMode = (activity.sortMode + 1) % 3;
                activity.sortMode = nextMode;
                if (nextMode == 0) {
                    activity.sortButton.setText("Composite");
                } else if (nextMode == 1) {
                    activity.sortButton.setText("F9 rank");
                } else {
                    activity.sortButton.setText("Structure");
                }
                activity.applySort();
            }
            case 2 -> activity.onLongTabClicked(v);
            case 3 -> activity.onShortTabClicked(v);
            default -> activity.onToolsMenuClicked(v);
        }
    }
}
