// Stand-in for a library type (compile only): the event store settings.
package com.google.android.datatransport.runtime.scheduling.persistence;

public abstract class EventStoreConfig {
    public abstract long getEventCleanUpAge();
}
