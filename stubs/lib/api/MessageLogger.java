// Stand-in for a library type (compile only): the API client interface.
package api;

import internal.ServiceInfo;

import java.util.Set;

public interface MessageLogger {
    boolean requiresSignIn();

    void connect(ServiceInfo serviceInfo, Set scopes);

    Set getConnectOptions();

    void log(String message);

    void logMessage(String message);
}
