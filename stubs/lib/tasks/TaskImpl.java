// Stand-in for a library type (compile only): the task implementation (lock, completion, result, listener queue).
package tasks;

import app.client.net.CallDispatcher;

public class TaskImpl {
    public final Object lock = new Object();
    public boolean complete;
    public Object result;
    public final CallDispatcher listenerQueue = new CallDispatcher();

    public void checkNotComplete() {
        if (this.complete) {
            throw new IllegalStateException("Task is already complete");
        }
    }
}
