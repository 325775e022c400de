/*
 * Its one constructor forwards the message and source to BleLibException as message and cause,
 * which subclasses keep.
 */
package ble;

/**
 * Base of the facade's typed failures (connection, operation, timeout): a message and its source.
 */
public class BleLibServiceException extends BleLibException {

    public BleLibServiceException(String message, Throwable source) {
        super(message, source);
    }
}
