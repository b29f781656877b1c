// Stand-in for a library type (compile only): the batched log request.
package o;

public abstract class i_2 {
}
