// Stand-in for a library type (compile only): the service client base.
package service;

import api.ApiClient;

public abstract class BaseClient extends com.google.android.gms.common.internal.BaseGmsClient implements ApiClient {
}
