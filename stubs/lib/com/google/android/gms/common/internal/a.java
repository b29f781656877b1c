// Stand-in for a library type (compile only): the service client base (lock f, state m, service j, f() = connected).
package com.google.android.gms.common.internal;

import android.os.IInterface;

public abstract class a {
    public final Object f = new Object();
    public int m;
    public IInterface j;

    public abstract boolean f();
}
