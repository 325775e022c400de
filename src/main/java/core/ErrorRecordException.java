/*
 * The public constructor uses the status message as the exception message and sets no cause, and
 * the protected one lets subclasses set both. getErrorRecord returns the record that was passed
 * in.
 */
package core;

/** A failure that already carries its error record, which is passed on as it is. */
public class ErrorRecordException extends Exception {
    private final ErrorRecord errorRecord;

    public ErrorRecordException(ErrorRecord errorRecord) {
        // The record and its status must be non-null, since the message is read from them.
        this(errorRecord, errorRecord.getStatus().getMessage(), null);
    }

    protected ErrorRecordException(ErrorRecord errorRecord, String message, Throwable cause) {
        super(message, cause);
        this.errorRecord = errorRecord;
    }

    public ErrorRecord getErrorRecord() {
        return errorRecord;
    }
}
