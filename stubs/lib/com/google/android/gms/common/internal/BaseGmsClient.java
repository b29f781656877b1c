// Stand-in for a library type (compile only): the service client base (lock, connect state, service, isConnected).
package com.google.android.gms.common.internal;

import android.os.IInterface;

public abstract class BaseGmsClient {
    public final Object lock = new Object();
    public int connectState;
    public IInterface service;

    public abstract boolean isConnected();
}
