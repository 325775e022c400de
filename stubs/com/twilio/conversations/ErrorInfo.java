// Stand-in for the Twilio Conversations SDK (its SDK and cloud service can't be had here): a small
// in-memory replacement of the members this project calls.
package com.twilio.conversations;

public final class ErrorInfo {
    private final int code;
    private final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
