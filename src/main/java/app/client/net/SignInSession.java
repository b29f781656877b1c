/*
 * Carries one client's sign-in state and routes sign-in outcomes back to that client's connection
 * in the manager's client map. queueResult defers handling to the manager's handler through an
 * ActionTask of kind 0. handleSignInFailure notifies the connection directly, after a thread check
 * against the connection's handler. Both do nothing once the connection is gone from the map.
 */
package app.client.net;

import java.util.Set;

import api.ApiClient;
import common.ConnectionResult;
import internal.Checks;
import internal.AccountAccessor;

public final class SignInSession {
   public final ClientManager clientManager;
   public final Set pendingKeys;
   public boolean signInInProgress;
   public final ClientKey clientKey;
   public final AccountAccessor accountAccessor;
   public final ApiClient client;

   /**
    * The account accessor and pending keys are always null here, and the flag stays false until
    * ActionTask receives a result with code 0.
    */
   public SignInSession(ClientManager manager, ApiClient client, ClientKey key) {
      this.clientManager = manager;
      this.accountAccessor = null;
      this.pendingKeys = null;
      this.signInInProgress = false;
      this.client = client;
      this.clientKey = key;
   }

   public final void queueResult(ConnectionResult result) {
      this.clientManager.handler.post(new ActionTask(this, result, 0));
   }

   public final void handleSignInFailure(ConnectionResult result) {
      ClientConnection connection = (ClientConnection)this.clientManager.clients.get(this.clientKey);
      if (connection != null) {
         Checks.checkMainThread(connection.manager.handler);
         ApiClient client = connection.client;
         client.disconnect("onSignInFailed for " + client.getClass().getName() + " with " + result);
         connection.notifyResult(result, null);
      }

   }
}
