/*
 * Reads fields laid out by ParcelWriter from a Parcel. A caller starts with readHeaderEnd to get
 * where the object ends. It then loops: read a field header, dispatch on getFieldId, and call a
 * typed reader or skipField. Each of these moves the position past exactly the field's stated
 * size. checkEnd then requires the position to land on that end. The methods share nothing but the
 * Parcel's data position, so calls must follow the order of the data.
 */
package safeparcel;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/** Reads what ParcelWriter writes; a wrong object header or an overrun is refused. */
public final class ParcelReader {

    private ParcelReader() {
    }

    /** Reads the object header and returns the position where the object ends. */
    public static int readHeaderEnd(Parcel in) {
        int header = readFieldHeader(in);
        // The size is read before the id is checked, so the position is already past the size even
        // when the header is refused.
        int size = getFieldSize(in, header);
        int start = in.dataPosition();
        if (getFieldId(header) != ParcelWriter.OBJECT_HEADER) {
            throw new BadParcelableException("Expected object header, got 0x" + Integer.toHexString(header));
        }
        // Example: a header and a size of 16 read from position 0 give a start of 8 and an end of
        // 24. An int overflow makes end smaller than start and is refused.
        int end = start + size;
        if (end < start || end > in.dataSize()) {
            throw new BadParcelableException("Size read is invalid start=" + start + " end=" + end);
        }
        return end;
    }

    public static int readFieldHeader(Parcel in) {
        return in.readInt();
    }

    public static int getFieldId(int header) {
        return header & 0xFFFF;
    }

    public static void checkEnd(Parcel in, int end) {
        // The field loop stops once the position reaches or passes end, so a field whose size ran
        // past end leaves the position beyond end and fails here.
        if (in.dataPosition() != end) {
            throw new BadParcelableException("Overread allowed size end=" + end);
        }
    }

    public static void skipField(Parcel in, int header) {
        int size = getFieldSize(in, header);
        // Moves past the payload by its stated size without reading it, which lets a reader pass
        // over an id it does not know.
        in.setDataPosition(in.dataPosition() + size);
    }

    public static int readInt(Parcel in, int header) {
        // Example: the header 0x00040001 gives id 1 and size 4. Any other size is refused before
        // the value is read.
        expectSize(in, header, 4);
        return in.readInt();
    }

    public static String readString(Parcel in, int header) {
        int size = getFieldSize(in, header);
        // A size of 0 is what the bare id header gives, which the writer emits for a null when
        // writeNull is set.
        if (size == 0) {
            return null;
        }
        int start = in.dataPosition();
        String value = in.readString();
        // Jumps to start plus the stated size, whatever readString consumed, so the next header is
        // read from where the writer put it.
        in.setDataPosition(start + size);
        return value;
    }

    public static ArrayList<String> readStringList(Parcel in, int header) {
        int size = getFieldSize(in, header);
        if (size == 0) {
            return null;
        }
        int start = in.dataPosition();
        ArrayList<String> value = in.createStringArrayList();
        in.setDataPosition(start + size);
        return value;
    }

    public static <T> T readParcelable(Parcel in, int header, Parcelable.Creator<T> creator) {
        int size = getFieldSize(in, header);
        if (size == 0) {
            return null;
        }
        int start = in.dataPosition();
        // The creator reads from the same Parcel. The jump below then discards however far it
        // went.
        T value = creator.createFromParcel(in);
        in.setDataPosition(start + size);
        return value;
    }

    private static int getFieldSize(Parcel in, int header) {
        // When the upper 16 bits are all set, the size is the next int; otherwise it is those
        // upper bits. Example: 0xFFFF0002 reads the size from the stream, while 0x00100002 gives
        // size 16.
        return (header & 0xFFFF0000) == 0xFFFF0000 ? in.readInt() : (header >>> 16) & 0xFFFF;
    }

    private static void expectSize(Parcel in, int header, int expected) {
        int size = getFieldSize(in, header);
        if (size != expected) {
            throw new BadParcelableException("Expected size " + expected + " got " + size);
        }
    }
}
