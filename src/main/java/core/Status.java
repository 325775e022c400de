/*
 * An immutable code and message. The JSON constructor requires an integer "code" and throws
 * JSONException without one, while a missing "message" becomes empty text through optString.
 */
package core;

import org.json.JSONException;
import org.json.JSONObject;

/** A status code and message; codes below 30000 mean success. */
public class Status {
    private final int code;
    private final String message;

    public Status(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** Reads a server's status object: {"code": 0, "message": "OK"}. */
    public Status(JSONObject json) throws JSONException {
        this(json.getInt("code"), json.optString("message"));
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Code then message, for example "30010 LC message queue full".
        return code + " " + message;
    }
}
