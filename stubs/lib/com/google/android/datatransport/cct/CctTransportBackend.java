// Stand-in for a library type (compile only): the transport HTTP backend (data encoder, read timeout) with its request and response.
package com.google.android.datatransport.cct;

import com.google.android.datatransport.cct.internal.BatchedLogRequest;
import com.google.firebase.encoders.json.JsonDataEncoder;

import java.net.URL;

public abstract class CctTransportBackend {
    public JsonDataEncoder dataEncoder;
    public int readTimeout;

    public static final class HttpRequest {
        public URL url;
        public BatchedLogRequest requestBody;
        public String apiKey;
    }

    public static final class HttpResponse {
        public final int code;
        public final URL redirectUrl;
        public final long nextRequestMillis;

        public HttpResponse(int code, URL redirectUrl, long nextRequestMillis) {
            this.code = code;
            this.redirectUrl = redirectUrl;
            this.nextRequestMillis = nextRequestMillis;
        }
    }
}
