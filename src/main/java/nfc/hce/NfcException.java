/*
 * Checked NFC failure, built from a message or wrapping a cause.
 */
package nfc.hce;

public class NfcException extends Exception {

    public NfcException(String message) {
        super(message);
    }

    public NfcException(Throwable cause) {
        super(cause);
    }
}
