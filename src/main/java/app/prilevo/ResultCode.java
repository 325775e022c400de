/*
 * Links each core failure to an ErrorCode. getCode gives that code's number, which buildCoreError
 * puts into the Status.
 */
package app.prilevo;

import errors.ErrorCode;

/** The error codes that the SDK core reports itself. */
public enum ResultCode {
    GENERAL_ERROR(ErrorCode.GENERAL_ERROR),
    WRONG_PARAMETER(ErrorCode.WRONG_PARAMETER),
    SDK_NOT_REGISTERED(ErrorCode.SDK_NOT_REGISTERED),
    WRONG_FILE_STATE(ErrorCode.WRONG_FILE_STATE),
    FILE_NOT_FOUND(ErrorCode.FILE_NOT_FOUND);

    private final ErrorCode code;

    ResultCode(ErrorCode code) {
        this.code = code;
    }

    public int getCode() {
        return code.getCode();
    }
}
