// Stand-in for a library type (compile only): the service feature descriptor.
package common;

public final class Feature {
}
