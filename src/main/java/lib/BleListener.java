/*
 * Callback contract for the BLE library: state changes, a service connecting or disconnecting,
 * access checks and writes from a central, and a device dropping. Each event names its source, and
 * each service event names its service by id plus AidMode.
 */
package lib;

import java.util.UUID;

/** Receives the BLE library's events; services are named by their id and id mode. */
public interface BleListener {

    void onLibStateChanged(LibSource source, LibState state);

    void onServiceConnected(LibSource source, long serviceId, AidMode mode);

    void onServiceDisconnected(LibSource source, long serviceId, AidMode mode);

    /** Whether the central with this id may read the service's data. */
    boolean onCharacteristicAccess(LibSource source, long serviceId, AidMode mode, UUID clientId);

    void onCharacteristicWrite(LibSource source, long serviceId, AidMode mode, byte[] data, UUID clientId);

    void onDescriptorWrite(LibSource source, long serviceId, AidMode mode, byte[] data, UUID clientId);

    void onDeviceDisconnected(LibSource source, UUID deviceId);
}
