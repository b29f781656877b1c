/*
 * Carries one client's sign-in state and routes sign-in outcomes back to that client's connection
 * in the manager's client map. queueResult defers handling to the manager's handler through an
 * ActionTask of kind 0. handleSignInFailure notifies the connection directly, after a thread check
 * against the connection's handler. Both do nothing once the connection is gone from the map.
 */
package app.client.net;

import android.os.Handler;

import java.util.Set;

import api.MessageLogger;
import common.ConnectionResult;
import internal.Checks;
import internal.ServiceInfo;

public final class SignInSession {
   public final ClientManager clientManager;
   public final Set pendingKeys;
   public boolean signInInProgress;
   public final ClientKey clientKey;
   public final ServiceInfo serviceConnection;
   public final MessageLogger client;

   /**
    * The service connection and pending keys are always null here, and the flag stays false until
    * ActionTask receives a result with code 0.
    */
   public SignInSession(ClientManager manager, MessageLogger client, ClientKey key) {
      this.clientManager = manager;
      this.serviceConnection = null;
      this.pendingKeys = null;
      this.signInInProgress = false;
      this.client = client;
      this.clientKey = key;
   }

   public final void queueResult(ConnectionResult result) {
      ClientManager manager = this.clientManager;
      Handler handler = manager.handler;
      ActionTask task = new ActionTask(this, result, 0);
      handler.post(task);
   }

   public final void handleSignInFailure(ConnectionResult result) {
      ClientConnection connection = (ClientConnection)this.clientManager.clients.get(this.clientKey);
      if (connection != null) {
         Checks.checkMainThread(connection.config.handler);
         MessageLogger client = connection.client;
         String className = client.getClass().getName();
         client.log("onSignInFailed for " + className + " with " + result);
         connection.notifyResult(result, null);
      }

   }
}
