package errors;

/** Error status codes; every code is 30000 or above, where failure starts. */
public enum ErrorCode {
    GENERAL_ERROR(30000),
    INVALID_RESPONSE(30001),
    HTTP_NETWORK_PROBLEM(30002),
    HTTP_TIMEOUT(30003),
    HTTP_SSL_PROBLEM(30004),
    HTTP_SSL_PINNING(30005);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
