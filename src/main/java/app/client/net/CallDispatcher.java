/*
 * Serves two roles depending on the constructor. Built without arguments, it is a task's queue of
 * deferred listeners: lock guards queue, an ArrayDeque that WriteCall creates on first use, and
 * draining ensures one caller at a time runs drainQueue. Built with a holder, features and a flag,
 * queue holds the request holder, lock holds the required features and draining holds the
 * auto-resolve choice, all of which WriteCall reads. sendRequest sends the request over the
 * client's binder, marks the completion source's task complete and then drains that task's queued
 * listeners.
 */
package app.client.net;

import android.os.DeadObjectException;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayDeque;

import api.ApiClient;
import common.Feature;
import internal.Checks;
import internal.RequestData;
import com.google.android.gms.common.internal.BaseGmsClient;

import service.BaseClient;
import service.Proxy;
import tasks.TaskCompletionSource;
import tasks.TaskImpl;
import tasks.QueuedTask;

public final class CallDispatcher {
   public boolean draining;
   public final Object lock;
   public Object queue;

   public CallDispatcher() {
      this.lock = new Object();
   }

   public CallDispatcher(CollectionHolder holder, Feature[] features, boolean autoResolve) {
      this.queue = holder;
      this.lock = features;
      this.draining = features != null && autoResolve;
   }

   /**
    * The client's lock is held only to check state and read the service. State 5 raises
    * DeadObjectException and a disconnected client raises IllegalStateException, both before any
    * parcel is built.
    */
   public void sendRequest(ApiClient client, TaskCompletionSource registration) throws RemoteException {
      CollectionHolder request = (CollectionHolder)((CollectionHolder)this.queue).store;
      request.getClass();
      BaseGmsClient baseClient = (BaseClient)client;
      IInterface service;
      synchronized(baseClient.lock) {
         if (baseClient.connectState == 5) {
            throw new DeadObjectException();
         }

         if (!baseClient.isConnected()) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
         }

         service = baseClient.service;
         Checks.checkNotNull(service, "Client is connected but service is null");
      }

      Proxy proxy = (Proxy)service;
      Parcel parcel = Parcel.obtain();
      parcel.writeInterfaceToken(proxy.descriptor);
      RequestData data = (RequestData)request.store;
      // A leading int of 0 marks absent request data; 1 marks data written right after it.
      if (data == null) {
         parcel.writeInt(0);
      } else {
         parcel.writeInt(1);
         data.writeToParcel(parcel, 0);
      }

      try {
         // No reply parcel is passed, and the request parcel is recycled even if the transaction
         // throws.
         proxy.remote.transact(1, parcel, null, 1);
      } finally {
         parcel.recycle();
      }

      TaskImpl task = registration.task;
      synchronized(task.lock) {
         // Completion is recorded only after the send returns, so a failed send leaves the task
         // pending and its queue untouched.
         task.checkNotComplete();
         task.complete = true;
         task.result = null;
      }

      task.listenerQueue.drainQueue(task);
   }

   public void drainQueue(TaskImpl completedTask) {
      synchronized(this.lock) {
         // Returns when there is no queue or another caller is already draining; tasks added
         // meanwhile are picked up by that caller's loop.
         if ((ArrayDeque)this.queue == null || this.draining) {
            return;
         }

         this.draining = true;
      }

      while(true) {
         QueuedTask task;
         synchronized(this.lock) {
            task = (QueuedTask)((ArrayDeque)this.queue).poll();
            // The flag is cleared under the same lock as the empty poll, so a task added
            // afterwards can start a fresh drain.
            if (task == null) {
               this.draining = false;
               return;
            }
         }

         // Waits until nobody holds the task's lock before scheduling it.
         synchronized(task.lock) {
         }

         // Each task runs on its own executor as an ActionTask of kind 1, outside the dispatcher
         // lock.
         task.executor.execute(new ActionTask(task, completedTask, 1));
      }
   }
}
