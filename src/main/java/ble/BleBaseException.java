package ble;

/**
 * Base exception class of the BLE library
 */
public class BleBaseException extends Exception
{
	/**
	 * Checked base of AttException and BleMessageException, so callers must handle it.
	 */
	public BleBaseException(String detailMessage)
	{
		super(detailMessage);
	}

	public BleBaseException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	public BleBaseException(Throwable throwable)
	{
		super(throwable);
	}
}
