// Stand-in for a library type (compile only): the event store's dropped-event row reader.
package com.google.android.datatransport.runtime.scheduling.persistence;

import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics;

import java.util.Map;

public final class DroppedEventsReader {
    public final SQLiteEventStore store;
    public final Map metricsBySource;
    public final ClientMetrics.Builder builder;
    public final int kind;

    public DroppedEventsReader(SQLiteEventStore store, Map metricsBySource, ClientMetrics.Builder builder, int kind) {
        this.store = store;
        this.metricsBySource = metricsBySource;
        this.builder = builder;
        this.kind = kind;
    }
}
