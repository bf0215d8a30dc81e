package signin.stub;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads values written with a leading presence flag.
 */
public final class ParcelHelper {

    // Reads a flag int; 0 means null, anything else a value made by creator.
    public static <T extends Parcelable> T readTyped(Parcel parcel, Parcelable.Creator<T> creator) {
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }
}
