/*
 * Static helpers for hex formatting, emulator detection and 32-bit big-endian encoding.
 */
package ble;

import android.os.Build;

public final class BleUtils {

    /**
     * Null gives an empty string; each byte becomes two uppercase hex digits, with negatives shown
     * as their unsigned value, so {0x0A, -1} gives "0AFF".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb;

        if (bytes == null) {
            return "";
        }

        sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }

        return sb.toString();
    }

    /**
     * && binds tighter than ||, so the brand and device tests must both match, while each other
     * test is enough on its own.
     */
    public static final boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * Keeps only the low 32 bits, most significant byte first: 0x1_0000_0102L gives {0x00, 0x00,
     * 0x01, 0x02}.
     */
    public static byte[] longToBytes(long x) {
        byte[] value = new byte[4];

        value[0] = (byte) ((x >> 24) & 0xFF);
        value[1] = (byte) ((x >> 16) & 0xFF);
        value[2] = (byte) ((x >> 8) & 0xFF);
        value[3] = (byte) ((x >> 0) & 0xFF);

        return value;
    }
}
