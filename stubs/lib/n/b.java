// Stand-in for a library type (compile only): the transport HTTP response (status, redirect URL, next-request wait).
package n;

import java.net.URL;

public final class b {
    public final int a;
    public final URL b;
    public final long c;

    public b(int code, URL redirect, long nextRequestWaitMillis) {
        this.a = code;
        this.b = redirect;
        this.c = nextRequestWaitMillis;
    }
}
