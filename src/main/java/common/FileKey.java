/*
 * An immutable value key. The constructor and the getter both copy the byte array, so no caller
 * can change a key after it is built or while it sits in a map. equals and hashCode compare the
 * array's content, not its identity.
 */
package common;

import java.util.Arrays;

/** Names a file by its type code and key bytes, as the plug-in knows it. */
public final class FileKey {
    private final int typeCode;
    private final byte[] keyBytes;

    public FileKey(int typeCode, byte[] keyBytes) {
        this.typeCode = typeCode;
        // Cloning a null array throws NullPointerException, so every FileKey holds an array.
        this.keyBytes = keyBytes.clone();
    }

    public int getTypeCode() {
        return typeCode;
    }

    public byte[] getKeyBytes() {
        return keyBytes.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FileKey && ((FileKey) other).typeCode == typeCode
                && Arrays.equals(((FileKey) other).keyBytes, keyBytes);
    }

    @Override
    public int hashCode() {
        // Matches equals: two keys with the same type code and equal bytes always hash alike.
        return 31 * typeCode + Arrays.hashCode(keyBytes);
    }

    @Override
    public String toString() {
        return typeCode + ":" + util.ByteUtil.toHex(keyBytes);
    }
}
