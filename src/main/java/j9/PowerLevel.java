/*
 * Four BLE power levels; StorageManager stores them by name and defaults to high.
 */
package j9;

/** The BLE output power as stored and handed to the plug-in. */
public enum PowerLevel {
    high,
    medium,
    low,
    ultralow
}
