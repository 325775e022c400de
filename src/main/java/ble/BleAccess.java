/*
 * Enumerates the access modes of a BLE attribute, each with a code from 0 to 3 that toString maps
 * to a readable label.
 */
package ble;

/**
 * An enum class for BLE access
 */
public enum BleAccess {
	BleAccessNotSet(0),
	BleAccessReadOnly(1),
	BleAccessWriteOnly(2),
	BleAccessReadWrite(3);

	private int code;

	BleAccess(int code) {
		this.code = code;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Every declared code has a case, so the default branch is not reached by these constants.
		switch (code) {
			case 0:
				return "BLE Access Not Set";
			case 1:
				return "BLE Access Read Only";
			case 2:
				return "BLE Access Write Only";
			case 3:
				return "BLE Access Read/Write";
			default:
				return "Unknown State";
		}
	}
}
