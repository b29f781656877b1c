// Stand-in for a library type (compile only): the value provider interface.
package provider;

public interface ValueProvider {
    Object getValue();
}
