/*
 * An immutable pair of flags with a readable form.
 */
package ca;

/** A set of radio interfaces: BLE (hasBle()) and NFC (hasNfc()). */
public final class InterfaceSet {
    private final boolean ble;
    private final boolean nfc;

    public InterfaceSet(boolean ble, boolean nfc) {
        this.ble = ble;
        this.nfc = nfc;
    }

    /** BLE is in the set. */
    public boolean hasBle() {
        return ble;
    }

    /** NFC is in the set. */
    public boolean hasNfc() {
        return nfc;
    }

    @Override
    public String toString() {
        // The plus appears only when both flags are set, giving "BLE+NFC"; one flag gives its name
        // alone, and no flags give no text.
        return (ble ? "BLE" : "") + (ble && nfc ? "+" : "") + (nfc ? "NFC" : "");
    }
}
