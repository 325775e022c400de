package ble;

/**
 * A BLE message exception class
 */
public class BleMessageException extends BleBaseException {
	/**
	 * @param detailMessage
	 */
	public BleMessageException(String detailMessage) {
		// Carries only a message; there is no constructor taking a cause.
		super(detailMessage);
	}
}
