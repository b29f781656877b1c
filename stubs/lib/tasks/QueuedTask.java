// Stand-in for a library type (compile only): a queued task completion listener (executor, holder, lock).
package tasks;

import api.ListenerHolder;

import java.util.concurrent.Executor;

public final class QueuedTask {
    public final Object lock = new Object();
    public final Executor executor;
    public final ListenerHolder holder;

    public QueuedTask(Executor executor, ListenerHolder holder) {
        this.executor = executor;
        this.holder = holder;
    }
}
