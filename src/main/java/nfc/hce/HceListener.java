/*
 * Binder-style callbacks the HCE service calls on the connector: a reader connecting to a service
 * with its address bytes, data for a service, errors by code, and shutdown.
 */
package nfc.hce;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * What the HCE services tell the connector: a reader selecting a service, the APDUs that follow,
 * the end of the reader session, and the service shutting down.
 */
public interface HceListener extends IInterface {

    /** type 1 is a mobile-app id, any other value a project id; uuid names the request. */
    void onDataReceived(long identifier, byte type, String uuid, byte[] data) throws RemoteException;

    void onReaderConnected(long identifier, byte type, byte[] ipAddress) throws RemoteException;

    void shutdown() throws RemoteException;

    void onError(int error) throws RemoteException;
}
