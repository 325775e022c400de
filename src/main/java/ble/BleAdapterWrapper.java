/*
 * Chooses once per process, from BleUtils.isEmulator(), between the platform BluetoothAdapter
 * taken from a BluetoothManager and a StubBleAdapter, and routes every query to whichever one was
 * built. The advertiser, scanner, adapter state and multiple-advertisement support all follow that
 * single choice, and the state is translated into BleAdapterState values.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * This is a wrapper for nullifying the bluetoothManager needed after initialisation
 */
public final class BleAdapterWrapper {
	/**
	 * Evaluated once when the class loads, so every instance uses the same backend.
	 */
	private static final boolean useStubAdapter = BleUtils.isEmulator();

	private BluetoothAdapter adapter;
	private StubBleAdapter stubAdapter;

	/**
	 * In stub mode bm is never read.
	 */
	public BleAdapterWrapper (BluetoothManager bm) {
		if (useStubAdapter) {
			stubAdapter = new StubBleAdapter();
		} else {
			adapter = bm.getAdapter();
		}
	}

	public BluetoothLeAdvertiser getLeAdvertiser () {
		return useStubAdapter?stubAdapter.getAdvertiser():adapter.getBluetoothLeAdvertiser();
	}

	public boolean hasBleSystemFeature (Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		boolean res =  pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		// A missing FEATURE_BLUETOOTH_LE flag is overridden to true when the stub is in use or
		// when a platform adapter exists.
		if (!res) {
			if (useStubAdapter) {
				return true;
			}
			if (adapter != null) {
				return true;
			}
		}
		return res;
	}

	public BluetoothLeScanner getLeScanner () {
		return useStubAdapter?stubAdapter.getScanner():adapter.getBluetoothLeScanner();
	}

	public BleAdapterState getAdapterState() {
		int state = useStubAdapter?stubAdapter.getState():adapter.getState();
		switch (state) {
			case BluetoothAdapter.STATE_OFF:
				return BleAdapterState.BleAdapterStateOff;
			case BluetoothAdapter.STATE_TURNING_OFF:
				return BleAdapterState.BleAdapterStateTurningOff;
			case BluetoothAdapter.STATE_ON:
				return BleAdapterState.BleAdapterStateOn;
			case BluetoothAdapter.STATE_TURNING_ON:
				return BleAdapterState.BleAdapterStateTurningOn;
			// Any state other than the four listed maps to unknown.
			default:
				return BleAdapterState.BleAdapterStateUnknown;
		}

	}

	public boolean supportsMultipleAdvertisement () {
		// In stub mode the answer is the stub's isEnabled, which is true only when its state is
		// on.
		return useStubAdapter?stubAdapter.isEnabled():adapter.isMultipleAdvertisementSupported();
	}
}
