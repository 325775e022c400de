/*
 * Three constructors mirror the parent's: a message alone, a message with a cause, or a cause
 * alone, each passed straight up to BleBaseException.
 */
package ble;

/**
 * The library's checked exception: the facade and the engine throw it, and as a BleBaseException
 * the connection manager's handlers catch it too.
 */
public class BleLibException extends BleBaseException {

    public BleLibException(String message) {
        super(message);
    }

    public BleLibException(String message, Throwable cause) {
        super(message, cause);
    }

    public BleLibException(Throwable cause) {
        super(cause);
    }
}
