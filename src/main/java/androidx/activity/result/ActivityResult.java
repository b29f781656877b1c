/*
 * Carries the outcome of a launched request, made of a result code and an optional Intent, and
 * lets it cross a Parcel. writeToParcel and the Parcel constructor must keep the same field order.
 */
package androidx.activity.result;

import common.ParcelCreatorFactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ActivityResult
  implements Parcelable {

  public static final android.os.Parcelable.Creator<ActivityResult> CREATOR =
    new ParcelCreatorFactory(10);
  public final Intent data;
  public final int resultCode;

  public ActivityResult(int resultCode, Intent data) {
    this.resultCode = resultCode;
    this.data = data;
  }

  @Override
  public final int describeContents() {
    return 0;
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder("ActivityResult{resultCode=");
    // Any code other than RESULT_OK and RESULT_CANCELED prints as its number; for example, 5 gives
    // resultCode=5.
    sb.append(resultCode != Activity.RESULT_OK
        ? (resultCode != Activity.RESULT_CANCELED ? String.valueOf(resultCode) : "RESULT_CANCELED")
        : "RESULT_OK");
    sb.append(", data=");
    sb.append(this.data);
    sb.append('}');
    return sb.toString();
  }

  @Override
  public final void writeToParcel(Parcel out, int flags) {
    out.writeInt(this.resultCode);
    // A 0/1 flag comes before the Intent so that a null data survives the trip. The Parcel
    // constructor reads this flag before deciding whether to read an Intent.
    out.writeInt(data == null ? 0 : 1);
    if(data != null) {
      data.writeToParcel(out, flags);
    }
  }

  public ActivityResult(Parcel in) {
    this.resultCode = in.readInt();
    this.data = in.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(in);
  }
}
