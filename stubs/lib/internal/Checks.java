// Stand-in for a library type (compile only): the preconditions helper.
package internal;

import android.os.Handler;
import android.os.Looper;

public final class Checks {
    public static void checkMainThread(Handler handler) {
        if (Looper.myLooper() != handler.getLooper()) {
            throw new IllegalStateException("Must be called on the handler thread");
        }
    }

    public static Object checkNotNull(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
