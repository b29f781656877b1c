// Stand-in for a library type (compile only): the connection callbacks.
package api;

public interface ServiceCallbacks {
}
