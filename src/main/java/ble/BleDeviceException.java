/*
 * Signals a device-related BLE failure, passing only a message to BleLibException.
 */
package ble;

public class BleDeviceException extends BleLibException {

    public BleDeviceException(final String message) {
        super(message);
    }
}
