/*
 * The two radio interfaces; every event and data path in the SDK is tagged with one of them.
 */
package g9;

public enum InterfaceType {
    BLE,
    NFC
}
