/*
 * Keeps the value label beside one of BacktestActivity's five seek bars in step with it. The index
 * picks the bar: 0 score threshold, 1 holding days, 2 maximum positions, 3 stop-loss percent, 4
 * drawdown percent. Each label shows the value onRunBacktestClicked sends for that bar.
 */
package app.ui;

import android.widget.SeekBar;

import com.norteno.monitor.BacktestActivity;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final BacktestActivity activity;
    public final int index;

    public SeekBarListener(BacktestActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (index) {
            case 0:
                activity.scoreThValueText.setText(String.valueOf(progress));
                return;
            case 1:
                activity.holdValueText.setText(Math.max(1, progress) + "d");
                return;
            case 2:
                activity.maxPosValueText.setText(String.valueOf(progress + 1));
                return;
            case 3:
                activity.slValueText.setText(progress + "%");
                return;
            default:
                activity.ddValueText.setText(progress + "%");
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
