// Stand-in for a library type (compile only): the registry's lifecycle observer for one key.
package androidx.activity.result;

public final class ActivityResultRegistry$1 {
    public final ActivityResultRegistry registry;
    public final String key;
    public final l.d_2 callback;
    public final A.i_2 contract;

    public ActivityResultRegistry$1(ActivityResultRegistry registry, String key, l.d_2 callback, A.i_2 contract) {
        this.registry = registry;
        this.key = key;
        this.callback = callback;
        this.contract = contract;
    }
}
