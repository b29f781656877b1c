// Stand-in for a library type (compile only): the transport context.
package p;

public abstract class j {
}
