// Stand-in for a library type (compile only): the client-metrics builder.
package s;

import java.util.List;

public final class a {
    public Object a;
    public List b;
    public Object c;
    public String d;
}
