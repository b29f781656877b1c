// Stand-in for a library type (compile only): a pending connection error.
package app.client.net;

public final class PendingError {
}
