// Stand-in for a library type (compile only): the connection-failed listener.
package api;

public interface ConnectionListener {
}
