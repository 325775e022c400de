package ble;

/**
 * Common base with message-only, message-with-cause and cause-only forms.
 */
public class BleBaseException extends Exception {

    public BleBaseException(String message) {
        super(message);
    }

    public BleBaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public BleBaseException(Throwable cause) {
        super(cause);
    }
}
