/*
 * AidException for an identifier that can't be encoded, thrown by AidService.getAid.
 */
package nfc.hce;

/** No valid AID can be built for a service. */
public class InvalidAidException extends AidException {

    public InvalidAidException(String message) {
        super(message);
    }
}
