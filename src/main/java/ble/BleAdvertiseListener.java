/*
 * Receives what AndroidBleRadio forwards: scan results, advertise start, and scan or advertise
 * failure codes.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseSettings;

/**
 * Interface required to implement for BLE library
 */
public interface BleAdvertiseListener {
	/**
	 * advertisingData is null when the result had no scan record.
	 */
	void onScanResult (BluetoothDevice device, int rssi, byte [] advertisingData);
	void onAdvertiseStarted(AdvertiseSettings settingsInEffect);
	void onScanFailed(int errorCode);
	void onAdvertiseFailed (int errorCode);
}
