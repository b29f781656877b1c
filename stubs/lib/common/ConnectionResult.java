// Stand-in for a library type (compile only): the service connection result.
package common;

import android.app.PendingIntent;

public final class ConnectionResult {
    public final int code;
    public final PendingIntent resolution;
    public final String message;

    public ConnectionResult(int code, PendingIntent resolution, String message) {
        this.code = code;
        this.resolution = resolution;
        this.message = message;
    }
}
