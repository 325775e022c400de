package core;

/** A failure that already carries its error record, which is passed on as it is. */
public class ReaderSession extends Exception {
    private final ErrorRecord errorRecord;

    public ReaderSession(ErrorRecord errorRecord) {
        this(errorRecord, errorRecord.getStatus().getMessage(), null);
    }

    protected ReaderSession(ErrorRecord errorRecord, String message, Throwable cause) {
        super(message, cause);
        this.errorRecord = errorRecord;
    }

    public ErrorRecord getErrorRecord() {
        return errorRecord;
    }
}
