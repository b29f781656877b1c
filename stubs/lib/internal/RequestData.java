// Stand-in for a library type (compile only): the parcelable telemetry data.
package internal;

import android.os.Parcelable;

public abstract class RequestData implements Parcelable {
}
