// Stand-in for a library type (compile only): the task completion source.
package tasks;

public abstract class ListenerRegistration {
    public ApiManager manager;

    public abstract boolean deliver(Exception e);
}
