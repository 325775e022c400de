/*
 * GATT events on a BleGattService: incoming requests, characteristic access (which returns a
 * boolean), service discovery, write completions with a status, and connection changes.
 */
package ble;

import java.util.UUID;

public interface GattCallback {
    void onRequest(BleConnectionState message);
    boolean onCharacteristicAccess(BleGattService owner, BleCharacteristic characteristic, UUID asyncUuid, int offset);

    void onServicesDiscovered(BleGattService owner);
    void onCharacteristicWrite(BleGattService owner, BleCharacteristic characteristic, UUID asyncUuid, int status);
    void onDescriptorWrite(BleGattService owner, BleCharacteristic characteristic, UUID asyncUuid, int status);

    void onConnected(BleGattService owner);
    void onDisconnected(BleGattService owner);
}
