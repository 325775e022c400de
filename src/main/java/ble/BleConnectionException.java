/*
 * Signals a connection-related BLE failure, passing only a message to BleLibException.
 */
package ble;

public class BleConnectionException extends BleLibException {

    public BleConnectionException(final String message) {
        super(message);
    }
}
