/*
 * The NFC adapter being on or off, as reported through NfcCallback.
 */
package nfc.hce;

public enum NfcAdapterState {
    NfcAdapterStateOn,
    NfcAdapterStateOff
}
