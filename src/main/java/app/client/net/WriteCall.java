/*
 * Best-effort remote call that sends one request through a descriptor dispatcher and reports
 * outcomes through its TaskCompletionSource. doExecute sends the request, which marks the
 * source's task complete and drains its queue. registerListener records the completion source
 * in a listener registry and queues a task that removes it again, so the entry lasts only until
 * the call has completed. Remote errors become a status with code 19 and are delivered as an
 * ApiException.
 */
package app.client.net;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import java.util.ArrayDeque;
import java.util.Map;

import api.ApiException;
import api.ListenerHolder;
import api.ResolvableApiException;
import common.Feature;
import internal.StatusExceptionMapper;
import tasks.Defaults;
import tasks.QueuedTask;
import tasks.TaskCompletionSource;
import tasks.TaskExecutor;
import tasks.TaskImpl;

public final class WriteCall extends RemoteCall {
   public final CallDispatcher dispatcher;
   public final StatusExceptionMapper exceptionMapper;
   public final TaskCompletionSource callback;

   public WriteCall(CallDispatcher dispatcher, TaskCompletionSource callback, StatusExceptionMapper exceptionMapper) {
      super(2);
      this.callback = callback;
      this.dispatcher = dispatcher;
      this.exceptionMapper = exceptionMapper;
      // A descriptor that would auto-resolve missing features is rejected, so the flag is false
      // whenever construction succeeds.
      if (dispatcher.draining) {
         throw new IllegalArgumentException("Best-effort write calls cannot pass methods that should auto-resolve missing features.");
      }
   }

   @Override
   public final void doExecute(ClientConnection connection) throws DeadObjectException {
      TaskCompletionSource callback = this.callback;

      try {
         this.dispatcher.sendRequest(connection.client, callback);
      } catch (DeadObjectException e) {
         throw e;
      } catch (RemoteException e) {
         this.failWith(WriteCall.toStatus(e));
      } catch (RuntimeException e) {
         callback.trySetException(e);
      }
   }

   @Override
   public final void failWith(Status status) {
      this.exceptionMapper.getClass();
      ApiException error;
      // A status with a resolution becomes a ResolvableApiException; otherwise it becomes a plain
      // ApiException.
      if (status.resolution != null) {
         error = new ResolvableApiException(status);
      } else {
         error = new ApiException(status);
      }

      this.callback.trySetException(error);
   }

   @Override
   public final void registerListener(ListenerHolder holder, boolean autoResolve) {
      // The registry maps the completion source to its auto-resolve flag.
      Map registry = (Map)holder.registry;
      TaskCompletionSource callback = this.callback;
      registry.put(callback, autoResolve);
      TaskImpl task = callback.task;
      // Removes the registry entry again once the task completes.
      ListenerHolder removal = new ListenerHolder(holder, callback, 1);
      task.getClass();
      TaskExecutor executor = Defaults.executor;
      QueuedTask removalTask = new QueuedTask(executor, removal);
      // The removal task joins the task's listener queue, which is created here on first use.
      CallDispatcher pending = task.listenerQueue;
      synchronized(pending.lock) {
         if ((ArrayDeque)pending.queue == null) {
            pending.queue = new ArrayDeque<>();
         }

         ((ArrayDeque)pending.queue).add(removalTask);
      }

      // If the call has not completed yet, sendRequest drains the queue once it does; otherwise
      // the queue is drained now.
      synchronized(task.lock) {
         if (!task.complete) {
            return;
         }
      }

      task.listenerQueue.drainQueue(task);
   }

   @Override
   public final Feature[] getRequiredFeatures(ClientConnection connection) {
      // The descriptor dispatcher keeps the required features in its lock field.
      return (Feature[])this.dispatcher.lock;
   }

   @Override
   public final void failWithException(RuntimeException e) {
      this.callback.trySetException(e);
   }

   @Override
   public final boolean shouldAutoResolve(ClientConnection connection) {
      return this.dispatcher.draining;
   }
}
