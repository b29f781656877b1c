// Stand-in for a library type (compile only): the transport uploader (its client health metrics store).
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

public abstract class Uploader {
    public Object clientHealthMetricsStore;
}
