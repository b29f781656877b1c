// Stand-in for a library type (compile only): the task completion source.
package tasks;

public abstract class TaskCompletionSource {
    public TaskImpl task;

    public abstract boolean trySetException(Exception e);
}
