// Stand-in for a library type (compile only): the transport HTTP request (API key b, URL c, batch d).
package D;

import java.net.URL;

public final class b {
    public String b;
    public URL c;
    public o.i_2 d;
}
