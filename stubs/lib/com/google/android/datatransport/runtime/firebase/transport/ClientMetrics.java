// Stand-in for a library type (compile only): the client metrics and their builder.
package com.google.android.datatransport.runtime.firebase.transport;

import java.util.List;

public final class ClientMetrics {
    public static final class Builder {
        public Object window;
        public List logSourceMetricsList;
        public Object globalMetrics;
        public String appNamespace;
    }
}
