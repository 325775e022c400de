package ble;

/**
 * Takes a message and its source; only the type distinguishes this record.
 */
public class BleConnectionException2 extends ErrorRecord {
    public BleConnectionException2(String message, Throwable source) {
        super(message, source);
    }
}
