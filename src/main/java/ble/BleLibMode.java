package ble;

/**
 * An enum class for BLE Mode
 */
public enum BleLibMode {
	/**
	 * Slave advertises; master scans and connects, as BleConnectionManager selects.
	 */
	BleLibModeSlave(0),
	BleLibModeMaster(1);

	private int code;

	BleLibMode(int code) {
		this.code = code;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		switch (code) {
			case 0:
				return "BLE Lib Mode Slave";
			case 1:
				return "BLE Lib Mode Master";

			default:
				return "Unknown Ble Lib Mode";
		}
	}
}
