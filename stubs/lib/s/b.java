// Stand-in for a library type (compile only): the client metrics.
package s;

public final class b {
}
