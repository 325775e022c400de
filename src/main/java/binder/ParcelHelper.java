/*
 * Static helpers that binder proxies and stubs share for encoding arguments. writeParcelable and
 * readParcelable pair an int presence flag with the object, so both sides must use them for the
 * same arguments in the same order. The receiving side calls finishRead after its last argument so
 * that a parcel with trailing bytes is rejected.
 */
package binder;

import android.os.BadParcelableException;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/** Arguments of binder calls: a parcelable is a presence flag and then the object. */
public final class ParcelHelper {

    private ParcelHelper() {
    }

    public static <T> T readParcelable(Parcel in, Parcelable.Creator<T> creator) {
        // Any nonzero flag counts as present; a flag of 0 yields null without calling the creator.
        return in.readInt() == 0 ? null : creator.createFromParcel(in);
    }

    /** Every argument of the call has been read: anything left over is refused. */
    public static void finishRead(Parcel in) {
        if (in.dataAvail() > 0) {
            throw new BadParcelableException(in.dataAvail() + " unread bytes after the arguments");
        }
    }

    public static void writeParcelable(Parcel out, Parcelable value) {
        if (value == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            value.writeToParcel(out, 0);
        }
    }

    public static void writeBinder(Parcel out, IInterface value) {
        out.writeStrongBinder(value == null ? null : value.asBinder());
    }
}
