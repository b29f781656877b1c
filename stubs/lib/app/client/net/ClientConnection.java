// Stand-in for a library type (compile only): one API client's connection inside the client manager.
package app.client.net;

import api.ApiClient;
import common.ConnectionResult;

public abstract class ClientConnection {
    public ClientManager manager;
    public ApiClient client;

    public abstract void notifyResult(ConnectionResult result, Exception e);

    public abstract void reset();

    public abstract void onProgress(int value);
}
