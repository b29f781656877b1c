// Stand-in for a library type (compile only): the transport work initializer (event store, scheduler and guard).
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public abstract class WorkInitializer {
    public Object store;
    public WorkScheduler scheduler;
    public SynchronizationGuard guard;
}
