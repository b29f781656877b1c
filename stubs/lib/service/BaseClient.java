// Stand-in for a library type (compile only): the service client base.
package service;

import api.MessageLogger;

public abstract class BaseClient extends com.google.android.gms.common.internal.a implements MessageLogger {
}
