/*
 * Handed to the plug-in through PluginBridge.setSecurityCategory, with UNKNOWN beside SOFTWARE and
 * HARDWARE.
 */
package ca;

/** The security category of the device's key storage. */
public enum SecurityCategory {
    UNKNOWN,
    SOFTWARE,
    HARDWARE
}
