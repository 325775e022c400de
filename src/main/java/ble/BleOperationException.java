/*
 * Passes the message and its causing Throwable straight to BleLibServiceException.
 */
package ble;

public class BleOperationException extends BleLibServiceException {
    public BleOperationException(String message, Throwable source) {
        super(message, source);
    }
}
