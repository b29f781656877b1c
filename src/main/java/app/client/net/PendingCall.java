/*
 * Immutable record pairing a write call with its request id and a result listener.
 */
package app.client.net;

import service.ResultListener;

public final class PendingCall {
   public final int requestId;
   public final WriteCall call;
   public final ResultListener listener;

   public PendingCall(WriteCall call, int requestId, ResultListener listener) {
      this.call = call;
      this.requestId = requestId;
      this.listener = listener;
   }
}
