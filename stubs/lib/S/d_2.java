// Stand-in for a library type (compile only): the JSON data encoder builder (object encoders, value encoders, fallback, ignore nulls).
package S;

import java.util.Map;

public final class d_2 {
    public Map a;
    public Map b;
    public Object c;
    public boolean d;
}
