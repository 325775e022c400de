/*
 * Exposes an AIDL binder through which the connector installs its listener and pushes responses.
 * Both calls act on HostApduService's static fields, so they reach whichever instance last
 * received an APDU.
 */
package hce;

import android.content.Intent;
import android.os.IBinder;

import nfc.hce.HceListener;
import nfc.hce.HceServiceInterface;

/**
 * The service that the connector binds: its binder registers the connector as the listener of
 * the HCE service and sends the connector's answers to the reader.
 */
public class OffHostApduService extends android.nfc.cardemulation.OffHostApduService {

    private final HceServiceInterface.Stub binder = new HceServiceInterface.Stub() {
        @Override
        public void registerListener(HceListener listener) {
            HostApduService.setListener(listener);
        }

        @Override
        public void sendApdu(byte[] apdu) {
            HostApduService.send(apdu);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder, so all clients share one listener slot.
        return binder;
    }
}
