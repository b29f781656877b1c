// Stand-in for a library type (compile only): the listener registry entry (registry, key, kind).
package api;

public final class ListenerHolder {
    public final Object registry;
    public final Object key;
    public final int kind;

    public ListenerHolder(Object registry, Object key, int kind) {
        this.registry = registry;
        this.key = key;
        this.kind = kind;
    }
}
