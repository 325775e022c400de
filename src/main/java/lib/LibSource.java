/*
 * Names the library that raised an event; BLE is the only source.
 */
package lib;

/** Which library sent an event. */
public enum LibSource {
    LibSourceBle
}
