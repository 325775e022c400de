/*
 * Interface of the bound HCE service: the connector registers its listener through it, then sends
 * APDUs back to the reader. Stub attaches itself under a fixed descriptor so asInterface can
 * recover it from the IBinder.
 */
package nfc.hce;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The interface that the bound HCE service hands to the connector. */
public interface HceServiceInterface extends IInterface {

    void registerListener(HceListener listener) throws RemoteException;

    /** Sends an APDU to the reader. */
    void sendApdu(byte[] apdu) throws RemoteException;

    /** Binder of the service; the service runs in the app's own process, so the interface is local. */
    abstract class Stub extends Binder implements HceServiceInterface {
        private static final String DESCRIPTOR = "nfc.hce.HceServiceInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static HceServiceInterface asInterface(IBinder binder) {
            // A null binder gives null; queryLocalInterface also returns null for a binder with no
            // interface attached under this descriptor.
            return binder == null ? null : (HceServiceInterface) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
