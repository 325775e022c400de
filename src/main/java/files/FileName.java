/*
 * Identifies a file by its type code plus its name bytes. The bytes are copied on the way in and
 * on the way out, so no caller can alter an instance.
 */
package files;

import java.util.Arrays;

/** A file's name: a type code and the name's bytes. */
public final class FileName {
    private final int typeCode;
    private final byte[] nameBytes;

    public FileName(int typeCode, byte[] nameBytes) {
        this.typeCode = typeCode;
        this.nameBytes = nameBytes.clone();
    }

    public int getTypeCode() {
        return typeCode;
    }

    public byte[] getNameBytes() {
        return nameBytes.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FileName && ((FileName) other).typeCode == typeCode
                && Arrays.equals(((FileName) other).nameBytes, nameBytes);
    }

    @Override
    public int hashCode() {
        // For example, type code 2 with no name bytes hashes to 31·2 + 1 = 63, because
        // Arrays.hashCode of an empty array is 1.
        return 31 * typeCode + Arrays.hashCode(nameBytes);
    }

    @Override
    public String toString() {
        return typeCode + ":" + util.ByteUtil.toHex(nameBytes);
    }
}
