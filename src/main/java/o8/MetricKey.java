/*
 * Keys for the values handed to the plug-in: power, RSSI, SDK version and device id.
 */
package o8;

/** The settings the SDK hands to its plug-in. */
public enum MetricKey {
    POWER_LEVEL,
    RSSI,
    SDK_VERSION,
    DEVICE_ID
}
