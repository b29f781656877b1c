// Stand-in for a library type: the shared Parcelable.Creator of the activity-result classes (kind 10 ActivityResult, 11 IntentSenderRequest).
package common;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;

public final class ParcelCreatorFactory implements Parcelable.Creator {
    public final int kind;

    public ParcelCreatorFactory(int kind) {
        this.kind = kind;
    }

    // Each class reads back, through its Parcel constructor, what its writeToParcel wrote.
    @Override
    public Object createFromParcel(Parcel in) {
        switch (kind) {
            case 10:
                return new ActivityResult(in);
            default:
                return new IntentSenderRequest(in);
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (kind) {
            case 10:
                return new ActivityResult[size];
            default:
                return new IntentSenderRequest[size];
        }
    }
}
