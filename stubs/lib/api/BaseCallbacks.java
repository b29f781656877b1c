// Stand-in for a library type (compile only): the base sign-in callbacks.
package api;

public abstract class BaseCallbacks {
}
