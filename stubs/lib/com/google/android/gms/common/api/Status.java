// Stand-in for a library type (compile only): the service status (code, message, resolution, connection result).
package com.google.android.gms.common.api;

import android.app.PendingIntent;

import common.ConnectionResult;

public final class Status {
    public final int a;
    public final String b;
    public final PendingIntent c;
    public final ConnectionResult d;

    public Status(int code, String message, PendingIntent resolution, ConnectionResult result) {
        this.a = code;
        this.b = message;
        this.c = resolution;
        this.d = result;
    }
}
