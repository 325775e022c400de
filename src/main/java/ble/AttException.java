package ble;

/**
 * An exception class with BLE ATT error code
 */
public class AttException extends BleBaseException {
	/**
	 * Set only by the error-code constructor; null when built from a message or a throwable.
	 */
	private AttErrorCode attError;
	/**
	 * Create an AttException with text information
	 *
	 * @param detailedMessage
	 */
	public AttException(String detailedMessage) {
		super(detailedMessage);
	}

	/**
	 * Create an AttException with a pre-defined ATT Error Code
	 *
	 * @param attErrorCode
	 *            ATT error code
	 */
	public AttException(AttErrorCode attErrorCode) {
		// Calls toString on the code, so a null code throws NullPointerException here.
		super("ATT Error:" + attErrorCode.toString());
		this.attError = attErrorCode;
	}

	/**
	 * Create an exception with exception information
	 *
	 * @param throwable
	 */
	public AttException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Get currently set ATT error code
	 * @return
	 */
	public AttErrorCode getAttError() {
		return attError;
	}
}
