/*
 * Lets handlers catch connection failures apart from other service failures by type alone.
 */
package ble;

/**
 * Takes a message and its source; only the type distinguishes this record.
 */
public class BleLibConnectionException extends BleLibServiceException {
    public BleLibConnectionException(String message, Throwable source) {
        super(message, source);
    }
}
