// Stand-in for a library type (compile only): the service status (code, message, resolution, connection result).
package com.google.android.gms.common.api;

import android.app.PendingIntent;

import common.ConnectionResult;

public final class Status {
    public final int statusCode;
    public final String statusMessage;
    public final PendingIntent resolution;
    public final ConnectionResult connectionResult;

    public Status(int code, String message, PendingIntent resolution, ConnectionResult result) {
        this.statusCode = code;
        this.statusMessage = message;
        this.resolution = resolution;
        this.connectionResult = result;
    }
}
