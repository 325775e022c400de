package ble;

/**
 * Extends Exception directly, so catching BleBaseException does not catch it.
 */
public class BleParseException extends Exception {
    /**
     * @param detailMessage
     */
    public BleParseException(String detailMessage) {
        super(detailMessage);
    }
}
