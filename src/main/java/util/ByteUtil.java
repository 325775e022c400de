/*
 * Static helpers that pack and unpack big-endian integers in byte arrays and convert bytes to and
 * from uppercase hex.
 */
package util;

/** Big-endian byte helpers of the lock service and its plug-in. */
public final class ByteUtil {

    private ByteUtil() {
    }

    /** The unsigned big-endian value of length bytes from offset (at most 4). */
    public static int readValue(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            // Example: bytes 0x01 0x02 with length 2 give 258. With length 4, a first byte of 0x80
            // or more makes the int negative.
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    public static void writeValue(byte[] data, int offset, int value, int length) {
        // Writes the lowest byte last and shifts right, so 258 with length 2 gives 0x01 0x02, and
        // bits above length bytes are dropped.
        for (int i = length - 1; i >= 0; i--) {
            data[offset + i] = (byte) value;
            value >>>= 8;
        }
    }

    public static int readInt(byte[] data, int offset) {
        return readValue(data, offset, 4);
    }

    public static int toUnsigned(byte value) {
        return value & 0xFF;
    }

    public static String toHex(byte[] data) {
        return toHex(data, 0, data.length);
    }

    public static String toHex(byte[] data, int offset, int length) {
        StringBuilder hex = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            hex.append(String.format("%02X", data[i] & 0xFF));
        }
        return hex.toString();
    }

    /** Hex of the bytes from start up to, not including, end. */
    public static String toHexRange(byte[] data, int start, int end) {
        return toHex(data, start, end - start);
    }

    public static byte[] hexToByte(String hex) {
        // Each pair of characters becomes one byte; an odd final character is ignored.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
