/*
 * Wraps a BluetoothDevice together with a UUID derived at construction. The UUID is name-based on
 * the device address bytes, so the same address always gives the same UUID, or random when there
 * is no device or derivation throws. clear drops both, after which hasDevice is false and getUuid
 * returns null.
 */
package ble;

import android.bluetooth.BluetoothDevice;

import java.nio.charset.Charset;
import java.util.UUID;

public final class BleDevice {
	private BluetoothDevice device;
	private UUID uuid;

	static {
		SharedInstance.getInstance();
	}

	/**
	 * @param device
	 */
	public BleDevice(BluetoothDevice device) {
		this.device = device;
		deriveUuid();
	}

	/**
	 * Derive a UUID from a BT address.
	 */
	private void deriveUuid() {
		if (this.device != null) {
			try {
				String address = device.getAddress();
				// Uses the platform default charset, so the derived UUID depends on how that
				// charset encodes the address string.
				byte [] bytes = address.getBytes(Charset.defaultCharset());
				// nameUUIDFromBytes gives a version 3, MD5-based UUID.
				this.uuid = UUID.nameUUIDFromBytes(bytes);
			} catch (Exception ex) {
				this.uuid = UUID.randomUUID();
			}
		} else {
			this.uuid = UUID.randomUUID();
		}
	}

	public void clear () {
		this.device = null;
		this.uuid = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String rv = "";
		rv += "Bluetooth Device with UUID " + this.uuid;
		return rv;
	}

	/**
	 * @return the device
	 */
	public final BluetoothDevice getDevice() {
		return this.device;
	}

	/**
	 *
	 * @return the UUID
	 */
	public final UUID getUuid () {
		return this.uuid;
	}

	public boolean hasDevice() {
		return this.device != null;
	}
}
