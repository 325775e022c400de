package sdk;

import core.ErrorRecord;

/** A failure of the SDK or its backend, described by its error record. */
public class SdkException extends Exception {
    private final ErrorRecord errorRecord;

    public SdkException(ErrorRecord errorRecord) {
        this(errorRecord, null);
    }

    public SdkException(ErrorRecord errorRecord, Throwable cause) {
        this(errorRecord, errorRecord.getStatus().getMessage(), cause);
    }

    protected SdkException(ErrorRecord errorRecord, String message, Throwable cause) {
        super(message, cause);
        this.errorRecord = errorRecord;
    }

    public ErrorRecord getError() {
        return errorRecord;
    }
}
