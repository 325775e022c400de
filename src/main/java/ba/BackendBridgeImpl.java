/*
 * Sends the SDK's register, confirm, sync, device-info and unregister requests to the backend as
 * JSON and routes each answer back into SdkCore. The setters only store connection settings, and
 * send reads all of them when it builds a fresh ApiClient for each request, so they must be set
 * before the first request. setSdk must come first, because building a request reads session or
 * registration data from the SDK. If encoding a request fails, the call throws BackendException
 * before anything is sent. Otherwise the outcome arrives later through the per-request Answer,
 * which calls the matching SdkCore method.
 */
package ba;

import android.os.Handler;
import android.os.Looper;

import java.security.cert.Certificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.backend.ApiClient;
import app.backend.ApiUtils;
import app.prilevo.CodecUtils;
import app.prilevo.ResultCode;
import app.prilevo.SdkCore;
import app.prilevo.StateException;
import ca.InterfaceSet;
import core.ErrorRecord;
import fileinfo.FileRequest;
import g9.DeviceInfo;
import j9.DeviceType;
import sdk.SdkException;
import t9.Callback;
import z9.BackendBridge;
import z9.BackendException;

/** The backend through app.backend.ApiClient, as the SDK configured it; answers arrive on the main thread. */
public class BackendBridgeImpl implements BackendBridge {
    /**
     * Supplies session data to every request and receives every outcome; a request made before
     * setSdk has nothing to read from.
     */
    private SdkCore sdk;
    private String version;
    private String url;
    private String user;
    private String password;
    private boolean pinning;
    private Certificate[] certificates;

    /** What to do with an answer: the unwrapped response, or the failure. */
    private interface Answer {
        void ok(JSONObject response, ErrorRecord status) throws JSONException, StateException;

        void failed(ErrorRecord error);
    }

    @Override
    public void setSdk(SdkCore sdk) {
        this.sdk = sdk;
    }

    @Override
    public void setUserAgent(String version) {
        this.version = version;
    }

    @Override
    public void setBaseUrl(String url) {
        this.url = url;
    }

    @Override
    public String getBaseUrl() {
        return url;
    }

    @Override
    public void setPinning(boolean pinning, Certificate[] certificates) {
        this.pinning = pinning;
        this.certificates = certificates;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public void setUser(String user) {
        this.user = user;
    }

    /**
     * A new ApiClient is built per call from the current fields, so a changed setting applies from
     * the next request on. The status handed to ok is always a BACKEND_REMOTE_ERROR record
     * carrying the status parsed from the response, even when the call succeeded. A JSONException
     * from unwrapping, or from ok itself reading a missing field, is reported to failed as a
     * general error naming the API, e.g. "Unexpected sync response".
     */
    private void send(String api, JSONObject request, Answer answer) throws BackendException {
        ApiClient client;
        try {
            client = new ApiClient(new Handler(Looper.getMainLooper()), url, user, password, pinning, certificates, version);
        } catch (SdkException e) {
            throw new BackendException(e.getError());
        }
        client.sendRequest(api, request, result -> {
            try {
                JSONObject response = ApiUtils.unwrap(result);
                answer.ok(response, new ErrorRecord(ErrorRecord.Kind.BACKEND_REMOTE_ERROR, ApiUtils.parseStatus(response)));
            } catch (SdkException e) {
                answer.failed(e.getError());
            } catch (JSONException e) {
                answer.failed(CodecUtils.buildCoreErrorWithCause(ResultCode.GENERAL_ERROR, "Unexpected " + api + " response", e));
            }
        });
    }

    /**
     * Base body for every call after registration: the SDK's current session data under "session".
     * Callers chain their own fields onto the returned object.
     */
    private JSONObject session() throws JSONException {
        return new JSONObject().put("session", sdk.getSessionData());
    }

    /**
     * Turns an encoding error while building a request into the synchronous BackendException the
     * public methods declare.
     */
    private static BackendException failure(JSONException e) {
        return new BackendException(CodecUtils.buildCoreErrorWithCause(ResultCode.GENERAL_ERROR, "Request", e));
    }

    @Override
    public void register(long applicationId, String pushToken, DeviceType deviceType, String registrationCode,
                  InterfaceSet interfaces, Callback callback) throws BackendException {
        try {
            // String.valueOf turns a null deviceType into the text "null" instead of throwing.
            JSONObject request = new JSONObject().put("applicationId", applicationId).put("pushToken", pushToken)
                    .put("deviceType", String.valueOf(deviceType)).put("registrationCode", registrationCode)
                    .put("ble", interfaces.hasBle()).put("nfc", interfaces.hasNfc());
            send("register", request, new Answer() {
                @Override
                public void ok(JSONObject response, ErrorRecord status) throws JSONException {
                    // If "session" is missing, getString throws before the SDK hears of success.
                    // send then routes that error to failed, so the callback gets the error
                    // instead of the status.
                    sdk.onRegistrationStarted(status, response.getString("session"));
                    callback.onResult(status);
                }

                @Override
                public void failed(ErrorRecord error) {
                    sdk.onRegistrationFailed(error);
                    callback.onResult(error);
                }
            });
        } catch (JSONException e) {
            throw failure(e);
        }
    }

    @Override
    public void confirm(String confirmationCode) throws BackendException {
        try {
            // Confirmation sends the pending registration data, not the current session, together
            // with the code the user entered. Only the SDK is told the outcome; there is no caller
            // callback.
            send("confirm", new JSONObject().put("session", sdk.getPendingRegistrationData()).put("code", confirmationCode), new Answer() {
                @Override
                public void ok(JSONObject response, ErrorRecord status) throws JSONException, StateException {
                    sdk.onRegistrationConfirmed(status, response.getString("credential"));
                }

                @Override
                public void failed(ErrorRecord error) {
                    sdk.onConfirmationFailed(error);
                }
            });
        } catch (JSONException e) {
            throw failure(e);
        } catch (StateException e) {
            throw new BackendException(e.getError());
        }
    }

    @Override
    public void sync(boolean refresh) throws BackendException {
        try {
            // Messages are marked pending before they are read into the request. After a
            // successful answer the delivered ones are removed; the failure path calls nothing
            // that removes them.
            sdk.markLcMessagesPending();
            JSONObject request = session().put("refresh", refresh).put("messages", sdk.getLcMessages());
            send("sync", request, new Answer() {
                @Override
                public void ok(JSONObject response, ErrorRecord status) throws JSONException, StateException {
                    // optJSONArray gives null when "files" is absent, and the loop condition then
                    // skips the loop. Each entry is passed to the SDK in order as a FileRequest.
                    JSONArray files = response.optJSONArray("files");
                    for (int i = 0; files != null && i < files.length(); i++) {
                        sdk.onFileUpdate(new FileRequest(files.getJSONObject(i)));
                    }
                    // Reached only after every file entry was parsed. A bad entry throws, which
                    // sends the call to failed after the earlier files were already delivered, and
                    // no messages are removed.
                    sdk.removeDeliveredLcMessages();
                    sdk.onSyncFinished(status);
                }

                @Override
                public void failed(ErrorRecord error) {
                    sdk.onSyncFinished(error);
                }
            });
        } catch (JSONException e) {
            throw failure(e);
        } catch (StateException e) {
            throw new BackendException(e.getError());
        }
    }

    @Override
    public void sendDeviceInfo(DeviceInfo info) throws BackendException {
        try {
            // Device info and unregister report success and failure through the same SDK method,
            // so only the record passed tells the two apart.
            send("deviceInfo", session().put("info", info.toJson()), new Answer() {
                @Override
                public void ok(JSONObject response, ErrorRecord status) {
                    sdk.onDeviceInfoSent(status);
                }

                @Override
                public void failed(ErrorRecord error) {
                    sdk.onDeviceInfoSent(error);
                }
            });
        } catch (JSONException e) {
            throw failure(e);
        }
    }

    @Override
    public void unregister() throws BackendException {
        try {
            send("unregister", session(), new Answer() {
                @Override
                public void ok(JSONObject response, ErrorRecord status) {
                    sdk.onUnregistered(status);
                }

                @Override
                public void failed(ErrorRecord error) {
                    sdk.onUnregistered(error);
                }
            });
        } catch (JSONException e) {
            throw failure(e);
        }
    }
}
