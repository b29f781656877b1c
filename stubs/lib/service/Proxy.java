// Stand-in for a library type (compile only): the binder proxy base (remote binder and interface descriptor).
package service;

import android.os.IBinder;
import android.os.IInterface;

public class Proxy implements IInterface {
    public final IBinder remote;
    public final String descriptor;

    public Proxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }
}
