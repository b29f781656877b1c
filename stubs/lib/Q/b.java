// Stand-in for a library type (compile only): the encoders' unchecked encoding exception.
package Q;

public final class b extends RuntimeException {
}
