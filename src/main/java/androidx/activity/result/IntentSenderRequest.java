/*
 * Bundles an IntentSender with an optional fill-in Intent and a flag mask and value, and carries
 * them across a Parcel for the launcher in b. writeToParcel and the Parcel constructor handle the
 * same four fields in the same order.
 */
package androidx.activity.result;

import common.ParcelCreatorFactory;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

public final class IntentSenderRequest
  implements Parcelable {

  public static final android.os.Parcelable.Creator<IntentSenderRequest> CREATOR =
    new ParcelCreatorFactory(11);
  public final Intent fillInIntent;
  public final int flagsMask;
  public final int flagsValues;
  public final IntentSender intentSender;

  /**
   * Wrapping a bare sender leaves no fill-in Intent and sets both flag fields to 0.
   */
  public IntentSenderRequest(IntentSender intentSender) {
    this.intentSender = intentSender;
    this.fillInIntent = null;
    this.flagsMask = 0;
    this.flagsValues = 0;
  }

  @Override
  public final int describeContents() {
    return 0;
  }

  @Override
  public final void writeToParcel(Parcel out, int flags) {
    out.writeParcelable(this.intentSender, flags);
    out.writeParcelable(this.fillInIntent, flags);
    out.writeInt(this.flagsMask);
    out.writeInt(this.flagsValues);
  }

  public IntentSenderRequest(Parcel in) {
    this.intentSender = (IntentSender)in.readParcelable(IntentSender.class.getClassLoader());
    this.fillInIntent = (Intent)in.readParcelable(Intent.class.getClassLoader());
    this.flagsMask = in.readInt();
    this.flagsValues = in.readInt();
  }
}
