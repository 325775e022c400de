/*
 * A two-field SafeParcel model whose subclasses supply only a factory. writeToParcel wraps field 1
 * and field 2 in an object header. creator builds a Parcelable.Creator that reads both fields back
 * through ParcelReader and hands them to the factory.
 */
package safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.function.BiFunction;

/**
 * A SafeParcel object of two fields: 1 the version, 2 a string value. The sign-in answers'
 * account, authorization account and consent request have this form.
 */
public abstract class VersionedValue extends ParcelableBase {
    private final int versionCode;
    private final String value;

    protected VersionedValue(int versionCode, String value) {
        this.versionCode = versionCode;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int token = ParcelWriter.beginHeader(out);
        ParcelWriter.writeInt(out, 1, versionCode);
        // With writeNull false, a null value writes nothing, and the reader then leaves value
        // null.
        ParcelWriter.writeString(out, 2, value, false);
        ParcelWriter.finishHeader(out, token);
    }

    /** A creator that reads the two fields in any order, skipping unknown ones. */
    protected static <T> Parcelable.Creator<T> creator(BiFunction<Integer, String, T> factory, T[] empty) {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel in) {
                // These defaults are kept when a field is absent. If an id repeats, the later
                // value overwrites the earlier one.
                int versionCode = 0;
                String value = null;
                int end = ParcelReader.readHeaderEnd(in);
                while (in.dataPosition() < end) {
                    int header = ParcelReader.readFieldHeader(in);
                    switch (ParcelReader.getFieldId(header)) {
                        case 1:
                            versionCode = ParcelReader.readInt(in, header);
                            break;
                        case 2:
                            value = ParcelReader.readString(in, header);
                            break;
                        default:
                            ParcelReader.skipField(in, header);
                    }
                }
                // Runs after the loop so that a field overrunning the object's stated size is
                // refused.
                ParcelReader.checkEnd(in, end);
                return factory.apply(versionCode, value);
            }

            @Override
            public T[] newArray(int size) {
                // copyOf keeps the runtime array type of empty, so a T[] is made without knowing
                // T. Slots past empty's length are null.
                return java.util.Arrays.copyOf(empty, size);
            }
        };
    }
}
