/*
 * Base for a call run against a connected client: subclasses execute it, report failure as a
 * status or an exception, name their required features and register result listeners.
 */
package app.client.net;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import api.ListenerHolder;
import common.Feature;

public abstract class RemoteCall {
   public final int featureCount;

   public RemoteCall(int featureCount) {
      this.featureCount = featureCount;
   }

   /**
    * Wraps a remote failure as status code 19 with the text "SimpleName: message"; when there is
    * no message, the text ends in "null".
    */
   public static Status toStatus(RemoteException e) {
      return new Status(19, e.getClass().getSimpleName() + ": " + e.getLocalizedMessage(), null, null);
   }

   public abstract void doExecute(ClientConnection connection) throws DeadObjectException;

   public abstract void failWith(Status status);

   public abstract void failWithException(RuntimeException e);

   public abstract Feature[] getRequiredFeatures(ClientConnection connection);

   public abstract void registerListener(ListenerHolder holder, boolean autoResolve);

   public abstract boolean shouldAutoResolve(ClientConnection connection);
}
