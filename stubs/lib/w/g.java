// Stand-in for a library type (compile only): the event store's dropped-event row reader.
package w;

import java.util.Map;

public final class g {
    public final j a;
    public final Map b;
    public final s.a c;
    public final int d;

    public g(j store, Map map, s.a builder, int kind) {
        this.a = store;
        this.b = map;
        this.c = builder;
        this.d = kind;
    }
}
