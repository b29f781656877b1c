// Stand-in for a library type (compile only): the API client manager (handler and client map).
package app.client.net;

import android.os.Handler;

import java.util.Map;

public class ClientManager {
    public Handler handler;
    public Map clients;
}
