// Stand-in for a library type (compile only): the event store's query for the contexts that hold events.
package com.google.android.datatransport.runtime.scheduling.persistence;

public final class ActiveContextsQuery {
}
