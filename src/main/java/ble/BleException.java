/*
 * Checked exception carrying only a message; it extends Exception directly, not BleLibException.
 */
package ble;

public class BleException extends Exception {

    public BleException(final String message) {
        super(message);
    }
}
