/*
 * An SdkException with a record and a message. The two-argument form passes a null cause, so both
 * constructors reach the same superclass constructor.
 */
package app.prilevo;

import core.ErrorRecord;
import sdk.SdkException;

/** A failed SDK operation, with the record of the failure that caused it. */
public class StateException extends SdkException {

    public StateException(ErrorRecord errorRecord, String message) {
        super(errorRecord, message, null);
    }

    public StateException(ErrorRecord errorRecord, String message, Throwable cause) {
        super(errorRecord, message, cause);
    }
}
