/*
 * Best-effort remote call that sends one request through a descriptor dispatcher and reports
 * outcomes through its ListenerRegistration. doExecute sends the request, which marks the
 * registration's manager complete and drains its queue. registerListener records the registration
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
import internal.ResultHolder;
import tasks.ApiManager;
import tasks.Defaults;
import tasks.ListenerRegistration;
import tasks.QueuedTask;
import tasks.TaskExecutor;

public final class WriteCall extends RemoteCall {
   public final CallDispatcher dispatcher;
   public final ResultHolder resultHolder;
   public final ListenerRegistration callback;

   public WriteCall(CallDispatcher dispatcher, ListenerRegistration callback, ResultHolder resultHolder) {
      super(2);
      this.callback = callback;
      this.dispatcher = dispatcher;
      this.resultHolder = resultHolder;
      // A descriptor that would auto-resolve missing features is rejected, so the flag is false
      // whenever construction succeeds.
      if (dispatcher.draining) {
         throw new IllegalArgumentException("Best-effort write calls cannot pass methods that should auto-resolve missing features.");
      }
   }

   @Override
   public final void doExecute(ClientConnection connection) throws DeadObjectException {
      ListenerRegistration callback = this.callback;

      try {
         this.dispatcher.sendRequest(connection.client, callback);
      } catch (DeadObjectException e) {
         throw e;
      } catch (RemoteException e) {
         this.failWith(WriteCall.toStatus(e));
      } catch (RuntimeException e) {
         callback.deliver(e);
      }
   }

   @Override
   public final void failWith(Status status) {
      this.resultHolder.getClass();
      ApiException error;
      // A status whose c field is set becomes a ResolvableApiException; otherwise it becomes a
      // plain ApiException.
      if (status.c != null) {
         error = new ResolvableApiException(status);
      } else {
         error = new ApiException(status);
      }

      this.callback.deliver(error);
   }

   @Override
   public final void registerListener(ListenerHolder holder, boolean autoResolve) {
      // The registry maps the registration to its auto-resolve flag.
      Boolean value = autoResolve;
      Map registry = (Map)holder.registry;
      ListenerRegistration callback = this.callback;
      registry.put(callback, value);
      ApiManager manager = callback.manager;
      // Removes the registry entry again once the task completes.
      ListenerHolder removal = new ListenerHolder(holder, callback, 1);
      manager.getClass();
      TaskExecutor executor = Defaults.executor;
      QueuedTask task = new QueuedTask(executor, removal);
      // The removal task joins the manager's dispatcher queue, which is created here on first use.
      CallDispatcher pending = manager.dispatcher;
      synchronized(pending.lock) {
         if ((ArrayDeque)pending.queue == null) {
            pending.queue = new ArrayDeque<>();
         }

         ((ArrayDeque)pending.queue).add(task);
      }

      // If the call has not completed yet, sendRequest drains the queue once it does; otherwise
      // the queue is drained now.
      synchronized(manager.lock) {
         if (!manager.complete) {
            return;
         }
      }

      manager.dispatcher.drainQueue(manager);
   }

   @Override
   public final Feature[] getRequiredFeatures(ClientConnection connection) {
      // The descriptor dispatcher keeps the required features in its lock field.
      return (Feature[])this.dispatcher.lock;
   }

   @Override
   public final void failWithException(RuntimeException e) {
      this.callback.deliver(e);
   }

   @Override
   public final boolean shouldAutoResolve(ClientConnection connection) {
      return this.dispatcher.draining;
   }
}
