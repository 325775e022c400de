package ble;

/**
 * Base exception class of the BLE library
 */
public class BleException3 extends Exception
{
	/**
	 * Checked base of AttException and BleMessageException, so callers must handle it.
	 */
	public BleException3(String detailMessage)
	{
		super(detailMessage);
	}

	public BleException3(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	public BleException3(Throwable throwable)
	{
		super(throwable);
	}
}
