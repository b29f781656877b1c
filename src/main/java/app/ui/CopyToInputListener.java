/*
 * Copies the text of a tapped strategy example into StrategyActivity's input field. The index only
 * tells the three examples apart.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.norteno.monitor.StrategyActivity;

public final class CopyToInputListener implements View.OnClickListener {
    public final StrategyActivity activity;
    public final TextView example;

    public CopyToInputListener(StrategyActivity activity, TextView example, int index) {
        this.activity = activity;
        this.example = example;
    }

    @Override
    public final void onClick(View view) {
        activity.etStrategy.setText(example.getText());
    }
}
