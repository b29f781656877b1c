/*
 * Binder base built with a null argument that also acts as service callbacks and connection
 * listener, holding a mutable sign-in session reference.
 */
package app.client.net;

import api.ConnectionListener;
import api.ServiceCallbacks;
import binder.BinderBase;

public abstract class ClientStub extends BinderBase implements ServiceCallbacks, ConnectionListener {
   public SignInSession session;

   protected ClientStub() {
      super(null);
   }
}
