/*
 * Stands in for the platform adapter on an emulator. Its state starts at STATE_OFF and nothing
 * here changes it, so getAdvertiser and getScanner return null and isEnabled returns false.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;

/**
 * A stub adapter class for handling emulator mode
 */
public final class StubBleAdapter {

	private int state;
	private boolean enabled;

	static {
		SharedInstance.getInstance();
	}

	/**
	 * Package-private, so only classes in package ble can create one.
	 */
	StubBleAdapter () {
		state = BluetoothAdapter.STATE_OFF; // set default disabled state
		enabled = true;
	}

	public BluetoothLeAdvertiser getAdvertiser () {
		if (getState() != BluetoothAdapter.STATE_ON) {
			return null;
		}
		// Even in the on state the advertiser is null, whatever enabled holds.
		return enabled?null:null;
	}

	public boolean isEnabled () {
		if (getState() != BluetoothAdapter.STATE_ON) {
			return false;
		}
		return enabled;
	}
	public BluetoothLeScanner getScanner () {
		if (getState() != BluetoothAdapter.STATE_ON) {
			return null;
		}
		return null;
	}
	public int getState () {
		return state;
	}
}
