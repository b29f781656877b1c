// Stand-in for a library type (compile only): the transport runtime's clock.
package com.google.android.datatransport.runtime.time;

public interface Clock {
    long getTime();
}
