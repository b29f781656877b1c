// Stand-in for a library type (compile only): the SQLite event store.
package w;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class j {
    public Clock b;
    public Config d;

    public interface Clock {
        long b();
    }

    public static class Config {
        public long d;
    }

    public abstract SQLiteDatabase a();

    public abstract void e(long count, s.d_2 reason, String logSource);

    public abstract Object c(Object query);

    public static Object h(Cursor cursor, Object reader) {
        // The row readers are not part of this stand-in.
        throw new UnsupportedOperationException("compile-only stand-in");
    }
}
