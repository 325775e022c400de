package core;

/** A failure that already carries its error record, which is passed on as it is. */
public class ReaderSession extends Exception {
    private final ErrorRecord errorRecord;

    public ReaderSession(ErrorRecord errorRecord) {
        super(errorRecord.getStatus().getMessage());
        this.errorRecord = errorRecord;
    }

    public ErrorRecord getErrorRecord() {
        return errorRecord;
    }
}
