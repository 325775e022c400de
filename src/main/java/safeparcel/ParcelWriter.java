/*
 * Writes SafeParcel fields so that ParcelReader can find each one, and skip it, by its size.
 * Variable-length fields go through two steps. beginField writes a long-form header with a zero
 * placeholder and returns the position after it. finishField then patches in the byte count
 * written since that position, so every begin needs a finish with the same token. An object is one
 * such field, with the object header id, wrapping the others.
 */
package safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Writes SafeParcel objects. A header is an int: (size << 16) | id for sizes below 0xFFFF, or
 * 0xFFFF0000 | id followed by the size as an int.
 */
public final class ParcelWriter {
    /** Id of the header that starts an object. */
    static final int OBJECT_HEADER = 20293;

    private ParcelWriter() {
    }

    /** Starts an object; the returned token goes to finishHeader. */
    public static int beginHeader(Parcel out) {
        return beginField(out, OBJECT_HEADER);
    }

    public static void finishHeader(Parcel out, int token) {
        finishField(out, token);
    }

    public static void writeInt(Parcel out, int id, int value) {
        // Always the short form, for example 0x00040001 for id 1, since an int payload is 4 bytes.
        out.writeInt((4 << 16) | id);
        out.writeInt(value);
    }

    public static void writeString(Parcel out, int id, String value, boolean writeNull) {
        if (value == null) {
            writeNullField(out, id, writeNull);
            return;
        }
        int token = beginField(out, id);
        out.writeString(value);
        finishField(out, token);
    }

    public static void writeStringList(Parcel out, int id, List<String> values, boolean writeNull) {
        if (values == null) {
            writeNullField(out, id, writeNull);
            return;
        }
        int token = beginField(out, id);
        out.writeStringList(values);
        finishField(out, token);
    }

    public static void writeParcelable(Parcel out, int id, Parcelable value, int flags, boolean writeNull) {
        if (value == null) {
            writeNullField(out, id, writeNull);
            return;
        }
        int token = beginField(out, id);
        value.writeToParcel(out, flags);
        finishField(out, token);
    }

    private static void writeNullField(Parcel out, int id, boolean writeNull) {
        if (writeNull) {
            // The bare id leaves the upper 16 bits zero, so the reader sees size 0 and returns
            // null. With writeNull false nothing is written and the field is absent.
            out.writeInt(id);
        }
    }

    private static int beginField(Parcel out, int id) {
        out.writeInt(0xFFFF0000 | id);
        out.writeInt(0);
        return out.dataPosition();
    }

    private static void finishField(Parcel out, int token) {
        int end = out.dataPosition();
        // Example: a token of 108 and an end of 124 write 16 into the placeholder at 104. The
        // position then returns to 124 for the next field.
        out.setDataPosition(token - 4);
        out.writeInt(end - token);
        out.setDataPosition(end);
    }
}
