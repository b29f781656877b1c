/*
 * Ticks once a second for the given number of milliseconds, showing the time left on the matching
 * send button and then restoring its label and enabling it.
 */
package app.ui;

import android.os.CountDownTimer;

import com.norteno.monitor.AuthActivity;
import com.norteno.monitor.R;

/**
 * Counts down the resend delay on the phone (kind 0) or e-mail send-code button.
 */
public final class ResendCountdownTimer extends CountDownTimer {
    public final int kind;
    public final AuthActivity host;

    public ResendCountdownTimer(AuthActivity host, long millis, int kind) {
        super(millis, 1000);
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void onTick(long remaining) {
        switch (kind) {
            case 0:
                // The phone label rounds up and the e-mail label truncates: with 1,500 ms left,
                // the phone shows (1500+999)/1000 = "2s" and the e-mail shows "1s".
                host.sendPhoneCodeButton.setText(((remaining) + 999) / 1000 + "s");
                break;
            default:
                host.sendCodeButton.setText(remaining / 1000 + "s");
                break;
        }
    }

    @Override
    public void onFinish() {
        switch (kind) {
            case 0:
                host.sendPhoneCodeButton.setText(host.getString(R.string.auth_send_code));
                host.sendPhoneCodeButton.setEnabled(true);
                break;
            default:
                host.sendCodeButton.setText(R.string.auth_send_email_code);
                host.sendCodeButton.setEnabled(true);
                break;
        }
    }
}
