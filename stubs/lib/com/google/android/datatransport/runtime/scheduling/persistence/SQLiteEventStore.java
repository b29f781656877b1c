// Stand-in for a library type (compile only): the SQLite event store.
package com.google.android.datatransport.runtime.scheduling.persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.android.datatransport.runtime.time.Clock;

public abstract class SQLiteEventStore {
    public Clock clock;
    public EventStoreConfig config;

    public abstract SQLiteDatabase getDb();

    public abstract void recordLogEventDropped(long count, LogEventDropped.Reason reason, String logSource);

    public abstract Object inTransaction(Object query);

    public static Object tryWithCursor(Cursor cursor, Object reader) {
        // The row readers are not part of this stand-in.
        throw new UnsupportedOperationException("compile-only stand-in");
    }
}
