package ble;

/**
 * Extends Exception directly, so catching BleException3 does not catch it.
 */
public class BleParseException extends Exception {
    /**
     * @param detailMessage
     */
    public BleParseException(String detailMessage) {
        super(detailMessage);
    }
}
