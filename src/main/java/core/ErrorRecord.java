/*
 * Pairs a Kind with a Status. isSuccess combines the two: a BACKEND_HTTP_ERROR never counts as
 * success, and any other kind succeeds when ApiUtils.isStatusOk accepts its status.
 */
package core;

/** What went wrong (the kind) and the status that tells it (code and message). */
public class ErrorRecord {
    private final Kind kind;
    private final Status status;

    public ErrorRecord(Kind kind, Status status) {
        this.kind = kind;
        this.status = status;
    }

    /** Whether the status tells success: a code below 30000, and no HTTP error whatever its code. */
    public boolean isSuccess() {
        // The kind check runs first, so isStatusOk is never asked about HTTP errors; for example,
        // an HTTP error with code 0 is still a failure.
        return kind != Kind.BACKEND_HTTP_ERROR && app.backend.ApiUtils.isStatusOk(status);
    }

    public Kind getKind() {
        return kind;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Prints the kind, then the status, for example "CORE_ERROR 30010 LC message queue full".
        return kind + " " + status;
    }

    public enum Kind {
        /** The backend answered with an HTTP error status. */
        BACKEND_HTTP_ERROR,
        /** The backend could not be reached or its answer could not be read. */
        BACKEND_ERROR,
        /** The backend answered with a status of its own (an error unless the code is below 30000). */
        BACKEND_REMOTE_ERROR,
        /** A failure inside the SDK core. */
        CORE_ERROR
    }
}
