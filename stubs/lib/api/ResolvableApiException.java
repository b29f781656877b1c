// Stand-in for a library type (compile only): the API exception whose status carries a resolution.
package api;

import com.google.android.gms.common.api.Status;

public class ResolvableApiException extends ApiException {
    public ResolvableApiException(Status status) {
        super(status);
    }
}
