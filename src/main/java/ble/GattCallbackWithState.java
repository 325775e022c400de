/*
 * Like GattCallback without the request and service-discovery events, but it adds notifications of
 * BleState and BleLibMode changes.
 */
package ble;

import java.util.UUID;

public interface GattCallbackWithState {
    void onStateChanged(BleState state);
    void onModeChanged(BleLibMode mode);

    boolean onCharacteristicAccess(BleGattService owner, BleCharacteristic characteristic, UUID asyncUuid, int offset);

    void onCharacteristicWrite(BleGattService owner, BleCharacteristic characteristic, UUID asyncUuid, int status);
    void onDescriptorWrite(BleGattService owner, BleCharacteristic characteristic, UUID asyncUuid, int status);

    void onConnected(BleGattService owner);
    void onDisconnected(BleGattService owner);
}
