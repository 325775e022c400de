package ble;

/**
 * A BLE message exception class
 */
public class BleMessageException extends BleException3 {
	/**
	 * @param detailMessage
	 */
	public BleMessageException(String detailMessage) {
		// Carries only a message; there is no constructor taking a cause.
		super(detailMessage);
	}
}
