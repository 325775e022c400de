/*
 * Passes the message and its causing Throwable straight to BleLibServiceException.
 */
package ble;

public class BleTimeoutException extends BleLibServiceException {
    public BleTimeoutException(String message, Throwable source) {
        super(message, source);
    }
}
