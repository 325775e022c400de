/*
 * Bridges Android's HCE callbacks to the connector's listener through static fields shared with
 * OffHostApduService. Each incoming APDU makes this instance the active one. A recognised SELECT
 * records the reader's mode and identifier and is answered at once. Any other APDU is forwarded
 * with that recorded pair and answered later through send().
 */
package hce;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.UUID;

import nfc.hce.HceListener;

/**
 * The Android HCE service. A SELECT of one of the connector's AIDs (F0, mode byte, four-byte
 * identifier) reaches the listener as a reader connection, the APDUs after it as data; answers
 * come back through {@link #send}, and a deactivation reaches the listener as an error.
 */
public class HostApduService extends android.nfc.cardemulation.HostApduService {
    /**
     * These are status words: 90 00 accepts the SELECT, and 6F 00 is returned when no listener is
     * registered or the call to it fails.
     */
    private static final byte[] SELECT_OK = {(byte) 0x90, 0x00};
    private static final byte[] NO_LISTENER = {0x6F, 0x00};

    private static HceListener listener;
    private static HostApduService active;

    /**
     * Set by the last SELECT on this instance and reused for every data APDU after it; both are
     * zero before any SELECT.
     */
    private long identifier;
    private byte type;

    static void setListener(HceListener hceListener) {
        listener = hceListener;
    }

    /** Answers the reader through the service that has the reader session. */
    static void send(byte[] apdu) {
        HostApduService service = active;
        if (service != null) {
            service.sendResponseApdu(apdu);
        }
    }

    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        // Set before the listener check, so send() targets the latest service even when this APDU
        // is refused.
        active = this;
        HceListener current = listener;
        if (current == null) {
            return NO_LISTENER;
        }
        try {
            if (isSelectByAid(apdu)) {
                // data: Lc at offset 4, then F0, the mode byte and the identifier
                type = apdu[6];
                // Reads the identifier big-endian; & 0xFF stops sign extension, so bytes 00 00 01
                // 80 give 384 rather than a negative number.
                identifier = ((apdu[7] & 0xFFL) << 24) | ((apdu[8] & 0xFFL) << 16) | ((apdu[9] & 0xFFL) << 8) | (apdu[10] & 0xFFL);
                current.onReaderConnected(identifier, type, new byte[0]);
                return SELECT_OK;
            }
            current.onDataReceived(identifier, type, UUID.randomUUID().toString(), apdu);
        } catch (RemoteException e) {
            return NO_LISTENER;
        }
        // Returning null tells Android the answer will come later through sendResponseApdu, which
        // send() calls.
        return null;
    }

    private static boolean isSelectByAid(byte[] apdu) {
        // Checks only INS A4, P1 04, Lc 6 and a first AID byte of F0, not CLA or P2. The length of
        // 11 covers the five header bytes and the six AID bytes.
        return apdu.length >= 11 && apdu[1] == (byte) 0xA4 && apdu[2] == 0x04 && apdu[4] == 6 && apdu[5] == (byte) 0xF0;
    }

    @Override
    public void onDeactivated(int reason) {
        HceListener current = listener;
        if (current != null) {
            try {
                current.onError(reason);
            } catch (RemoteException ignore) {
                // the connector is gone
            }
        }
    }
}
