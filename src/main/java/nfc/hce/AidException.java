/*
 * Checked exception for AID errors, carrying only a message.
 */
package nfc.hce;

public class AidException extends Exception {

    public AidException(String message) {
        super(message);
    }
}
