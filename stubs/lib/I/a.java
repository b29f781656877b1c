// Stand-in for a library type (compile only): the transport runtime's logging helper.
package I;

import android.util.Log;

public final class a {
    public static String i(String tag) {
        return "TRuntime." + tag;
    }

    public static void g(String tag, String message, Throwable e) {
        Log.e(i(tag), message, e);
    }

    public static void e(String tag, String format, Object arg) {
        String fullTag = i(tag);
        if (Log.isLoggable(fullTag, Log.DEBUG)) {
            Log.d(fullTag, String.format(format, arg));
        }
    }
}
