// Stand-in for a library type (compile only): the transport runtime's logging helper.
package logging;

import android.util.Log;

public final class AppLogger {
    public static void logError(String tag, String message, Throwable e) {
        Log.e("TRuntime." + tag, message, e);
    }
}
