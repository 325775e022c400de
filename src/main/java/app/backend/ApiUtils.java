/*
 * Static helpers that turn exceptions, HTTP replies and status objects into the SDK's ErrorRecord,
 * Status and SdkException values, and that wrap or unwrap JSON payloads. unwrap is the
 * consumer-side path: it turns a Result from RequestTask into either the response object or an
 * SdkException, using fromThrowable, parseStatus and isStatusOk.
 */
package app.backend;

import core.ErrorRecord;
import core.ErrorRecordException;
import core.Status;
import errors.ErrorCode;
import sdk.SdkException;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiUtils {

    // helper function to create from exception
    public static ErrorRecord fromThrowable(ErrorRecord.Kind kind, Throwable error) {
        Status status;
        // An SdkException keeps its status, but its record's kind is replaced by the kind passed
        // in.
        if (error instanceof SdkException) {
            SdkException sdkException = (SdkException) error;
            status = sdkException.getErrorRecord().getStatus();
        } else {
            // The fully qualified class name is matched case-insensitively and order matters:
            // javax.net.ssl.SSLHandshakeException hits the first pattern,
            // java.net.SocketTimeoutException the second, java.net.UnknownHostException the third,
            // and a name without net falls to a general error.
            String errorClass = error.getClass().getName();
            if (errorClass.matches("(?i).*net.*ssl.*")) {
                status = new Status(ErrorCode.HTTP_SSL_PROBLEM.getCode(), error.getLocalizedMessage());
            } else if (errorClass.matches("(?i).*net.*timeout.*")) {
                status = new Status(ErrorCode.HTTP_TIMEOUT.getCode(), error.getLocalizedMessage());
            } else if (errorClass.matches("(?i).*net.*")) {
                status = new Status(ErrorCode.HTTP_NETWORK_PROBLEM.getCode(), error.getLocalizedMessage());
            } else {
                status = new Status(ErrorCode.GENERAL_ERROR.getCode(), error.getLocalizedMessage());
            }
        }

        return new ErrorRecord(kind, status);
    }

    public static Status parseStatus(JSONObject json) {
        try {
            // A missing status key or a non-object value throws JSONException, which becomes an
            // INVALID_RESPONSE status instead of propagating.
            JSONObject status = json.getJSONObject("status");
            return new Status(status);
        } catch (JSONException ex) {
            return new Status(ErrorCode.INVALID_RESPONSE.getCode(), "Invalid response (missing status)");
        }
    }

    public static String capitalize(String st) {
        if (st == null || st.length() == 0) {
            return st;
        }

        String first = st.substring(0, 1);
        // Locale.ENGLISH keeps the result independent of the device locale; for example login
        // becomes Login, as RequestTask uses for the URL path.
        return first.toUpperCase(Locale.ENGLISH) + st.substring(1);
    }

    public static SdkException toApiException(ErrorRecordException error) {
        return new SdkException(error.getErrorRecord(), error);
    }

    public static SdkException wrapError(Throwable ex) {
        ErrorRecord error = new ErrorRecord(ErrorRecord.Kind.BACKEND_ERROR, new Status(ErrorCode.GENERAL_ERROR
                .getCode(), ex
                .getLocalizedMessage()));
        return new SdkException(error, ex);
    }

    public static SdkException createError(ErrorCode errorCode, String errorMessage) {
        ErrorRecord error = new ErrorRecord(ErrorRecord.Kind.BACKEND_ERROR, new Status(errorCode.getCode(), errorMessage));
        return new SdkException(error);
    }


    public static JSONObject getNestedObject(String name, JSONObject json) throws JSONException {
        try {
            if (name == null || name.length() == 0) {
                throw new JSONException("Name must not be empty or null");
            } else {
                return json.getJSONObject(name);
            }
        } catch (JSONException e) {
            throw e;
        }
    }

    public static JSONObject unwrap(Result<JSONObject> result) throws SdkException {
        if (!result.hasValue()) {
            ErrorRecord errorRecord;
            // Three outcomes: an ErrorRecordException keeps its record, any other exception is
            // classified by fromThrowable, and a Result with neither value nor error gives a
            // general error with an empty message.
            if (result.getError() != null) {
                Exception error = result.getError();
                if (error instanceof ErrorRecordException) {
                    ErrorRecordException recorded = (ErrorRecordException) error;
                    errorRecord = recorded.getErrorRecord();
                } else {
                    errorRecord = fromThrowable(ErrorRecord.Kind.BACKEND_ERROR, result.getError());
                }
            } else {
                String errorPhrase = "";
                Status status = new Status(ErrorCode.GENERAL_ERROR
                        .getCode(), errorPhrase);
                errorRecord = new ErrorRecord(ErrorRecord.Kind.BACKEND_ERROR, status);
            }

            throw new SdkException(errorRecord);
        }

        JSONObject response = result.getValue();
        // A value that arrived is still checked, because its status may report a remote failure;
        // that throws with kind BACKEND_REMOTE_ERROR and the server's own status.
        Status status = parseStatus(response);
        if (!isStatusOk(status)) {
            ErrorRecord errorRecord = new ErrorRecord(ErrorRecord.Kind.BACKEND_REMOTE_ERROR, status);
            throw new SdkException(errorRecord);
        }

        return response;
    }


    // status codes below 30000 count as success
    public static boolean isStatusOk(Status status) {
        // For example code 0 gives 30000 - 0 > 0 and passes, while code 30000 gives 0 and fails.
        return (30000 - status.getCode()) > 0;
    }

    public static JSONObject parseJson(String response) {
        try {
            // Malformed input yields an empty object instead of an exception, so a later lookup
            // such as getNestedObject reports the problem.
            return new JSONObject(response);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static JSONObject wrapJson(String name, JSONObject json) throws JSONException {
        try {
            if (name == null || name.length() == 0) {
                throw new JSONException("Name must not be empty or null");
            } else {
                JSONObject result = new JSONObject();
                // For example name loginRequest gives {"loginRequest": json}; with json null,
                // org.json drops the mapping and the result is {}.
                result.put(name, json);
                return result;
            }
        } catch (JSONException e) {
            throw e;
        }
    }
}
