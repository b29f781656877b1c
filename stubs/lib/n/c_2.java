// Stand-in for a library type (compile only): the transport HTTP backend (encoder a_2, read timeout g_2).
package n;

public abstract class c_2 {
    public C.e_2 a_2;
    public int g_2;
}
