/*
 * Gives every model a describeContents of 0, which tells Android that the parcelled contents carry
 * no file descriptors.
 */
package safeparcel;

import android.os.Parcelable;

/**
 * Base of the models written as one SafeParcel object: a header (id 20293 and the object's size)
 * and then fields, each with its own header of id and size, so a reader takes them in any order
 * and skips the ones it does not know.
 */
public abstract class ParcelableBase implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
