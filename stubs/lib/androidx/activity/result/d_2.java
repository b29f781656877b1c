// Stand-in for a library type (compile only): the registry's lifecycle container: a lifecycle and the observers added to it.
package androidx.activity.result;

import java.util.ArrayList;

public final class d_2 {
    public final androidx.lifecycle.i_2 a;
    public final ArrayList b;

    public d_2(androidx.lifecycle.i_2 lifecycle) {
        this.a = lifecycle;
        this.b = new ArrayList();
    }
}
