// Stand-in for a library type (compile only): the API client key.
package app.client.net;

public final class ClientKey {
}
