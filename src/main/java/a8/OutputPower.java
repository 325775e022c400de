/*
 * The four BLE output power levels, ordered from highest to lowest.
 */
package a8;

/** The BLE output power an app asks for. */
public enum OutputPower {
    HIGH,
    MEDIUM,
    LOW,
    ULTRALOW
}
