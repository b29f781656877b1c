// Stand-in for a library type (compile only): the transport context.
package com.google.android.datatransport.runtime;

public abstract class TransportContext {
}
