/*
 * In the plug-in's reader paths, DATA tags BLE payloads and APDU tags NFC command traffic.
 */
package g9;

/** What a buffer between the SDK and a reader holds. */
public enum PayloadType {
    DATA,
    APDU
}
