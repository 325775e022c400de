package ble;

/**
 * Base of the facade's typed failures (connection, operation, timeout): a message and its source.
 */
public class ErrorRecord extends BleLibException {

    public ErrorRecord(String message, Throwable source) {
        super(message, source);
    }
}
