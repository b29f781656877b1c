// Stand-in for a library type (compile only): the binder stub base.
package binder;

import android.os.Binder;

public abstract class BinderBase extends Binder {
    public BinderBase(String descriptor) {
        super(descriptor);
    }
}
