/*
 * Starts and stops BLE scanning and advertising, each call reporting success as a boolean;
 * AndroidBleRadio implements it.
 */
package ble;

import java.util.ArrayList;
import java.util.UUID;

public interface BleRadio {
    boolean stopScanning();
    boolean stopAdvertising();
    boolean startAdvertising(ArrayList<UUID> serviceUuids, PowerLevel txPowerConfig);
    boolean restartScanning();
    boolean startScanning(ArrayList<UUID> serviceUuids);
}
