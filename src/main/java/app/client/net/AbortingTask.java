/*
 * Runnable that keeps nothing from the stub it is given; running it never returns normally.
 */
package app.client.net;

public final class AbortingTask implements Runnable {

   public AbortingTask(ClientStub stub) {
   }

   @Override
   public final void run() {
      // Always fails with a NullPointerException.
      throw null;
   }
}
