/*
 * An exception that carries an ErrorRecord. Unless a message is given, the record's status message
 * becomes the exception message. getError returns the same record as getErrorRecord.
 */
package sdk;

import core.ErrorRecord;
import core.ErrorRecordException;

/** A failure of the SDK or its backend, described by its error record. */
public class SdkException extends ErrorRecordException {

    public SdkException(ErrorRecord errorRecord) {
        this(errorRecord, null);
    }

    public SdkException(ErrorRecord errorRecord, Throwable cause) {
        this(errorRecord, errorRecord.getStatus().getMessage(), cause);
    }

    protected SdkException(ErrorRecord errorRecord, String message, Throwable cause) {
        super(errorRecord, message, cause);
    }

    public ErrorRecord getError() {
        return getErrorRecord();
    }
}
