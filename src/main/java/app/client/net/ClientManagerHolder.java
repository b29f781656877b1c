/*
 * Holds one ClientManager reference that cannot be reassigned.
 */
package app.client.net;

public final class ClientManagerHolder {
    public final ClientManager delegate;

    public ClientManagerHolder(ClientManager delegate) {
        this.delegate = delegate;
    }
}
