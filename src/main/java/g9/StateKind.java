/*
 * PluginBridgeImpl maps the BLE library's and the NFC connector's states onto these values before
 * notifying the SDK.
 */
package g9;

/** The state an interface reports. */
public enum StateKind {
    READY,
    ACTIVE,
    INACTIVE,
    ERROR,
    NOT_SUPPORTED,
    SWITCHED_OFF
}
