/*
 * Thrown by AppUtils.fetchUrlOrThrow when the server answers with HTTP 400 or above; callers read
 * statusCode to tell 401/403/404/429 apart.
 */
package app.ui;

import java.io.IOException;

public final class HttpException extends IOException {
    public final int statusCode;

    public HttpException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }
}
