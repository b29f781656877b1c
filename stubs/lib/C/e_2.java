// Stand-in for a library type (compile only): the JSON data encoder (its builder in a).
package C;

public final class e_2 {
    public Object a;
}
