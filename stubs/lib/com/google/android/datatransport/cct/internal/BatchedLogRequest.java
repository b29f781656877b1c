// Stand-in for a library type (compile only): the batched log request.
package com.google.android.datatransport.cct.internal;

public abstract class BatchedLogRequest {
}
