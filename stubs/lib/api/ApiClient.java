// Stand-in for a library type (compile only): the API client interface.
package api;

import internal.AccountAccessor;

import java.util.Set;

public interface ApiClient {
    boolean requiresSignIn();

    void connect(AccountAccessor accountAccessor, Set scopes);

    Set getConnectOptions();

    void disconnect(String reason);
}
