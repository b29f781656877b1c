/*
 * Holds one ClientManager reference that cannot be reassigned.
 */
package app.client.net;

public final class Wrapper {
    public final ClientManager delegate;

    public Wrapper(ClientManager delegate) {
        this.delegate = delegate;
    }
}
