// Stand-in for a library type (compile only): the default task executors.
package tasks;

public final class Defaults {
    public static final TaskExecutor executor = new TaskExecutor();
}
