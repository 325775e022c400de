/*
 * Static helpers for the NFC code: the emulator check and hex come from BleUtils, and logging goes
 * to Android's Log at debug or error level.
 */
package nfc.hce;

import android.util.Log;

import ble.BleUtils;

final class NfcUtils {

    private NfcUtils() {
    }

    static boolean isEmulator() {
        return BleUtils.isEmulator();
    }

    static String toHexString(byte[] data) {
        return BleUtils.toHex(data);
    }

    static void log(String tag, String message) {
        Log.d(tag, message);
    }

    static void logError(String tag, Throwable error) {
        // String.valueOf turns a missing message into the text null.
        Log.e(tag, String.valueOf(error.getMessage()), error);
    }
}
