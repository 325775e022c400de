/*
 * Each constant holds a fixed code from 30000 upward, read through getCode; for example,
 * LcMessageManager builds its queue-full status from LC_MESSAGE_QUEUE_FULL, which is 30010.
 */
package errors;

/** Error status codes; every code is 30000 or above, where failure starts. */
public enum ErrorCode {
    GENERAL_ERROR(30000),
    INVALID_RESPONSE(30001),
    HTTP_NETWORK_PROBLEM(30002),
    HTTP_TIMEOUT(30003),
    HTTP_SSL_PROBLEM(30004),
    HTTP_SSL_PINNING(30005),
    WRONG_PARAMETER(30006),
    SDK_NOT_REGISTERED(30007),
    WRONG_FILE_STATE(30008),
    FILE_NOT_FOUND(30009),
    LC_MESSAGE_QUEUE_FULL(30010),
    STORAGE_ERROR(30011);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
