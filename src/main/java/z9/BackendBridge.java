/*
 * Configuration setters plus asynchronous backend calls. Each call returns before its answer,
 * which arrives on the SdkCore callback named in that call's comment. register also reports
 * through the Callback passed to it.
 */
package z9;

import java.security.cert.Certificate;

import app.prilevo.SdkCore;
import app.prilevo.StateException;
import ca.InterfaceSet;
import g9.DeviceInfo;
import j9.DeviceType;
import t9.Callback;

/** The SDK's door to its backend; each result goes back to the SdkCore callback that expects it. */
public interface BackendBridge {

    /**
     * Receives the SdkCore whose callbacks carry the answers to the calls below.
     */
    void setSdk(SdkCore sdk) throws BackendException;

    /** The SDK version, sent as the user agent. */
    void setUserAgent(String version) throws BackendException;

    /** The base URL. */
    void setBaseUrl(String url) throws BackendException;

    String getBaseUrl();

    /** TLS: pinning on or off, and the certificates pinned. */
    void setPinning(boolean pinning, Certificate[] certificates) throws BackendException;

    /** Basic auth password. */
    void setPassword(String password) throws BackendException;

    /** Basic auth user. */
    void setUser(String user) throws BackendException;

    /** Registration, first step: answered by onRegistrationStarted or onRegistrationFailed, and the callback. */
    void register(long applicationId, String pushToken, DeviceType deviceType, String registrationCode, InterfaceSet interfaces,
           Callback callback) throws BackendException;

    /** Registration, second step with the confirmation code: answered by onRegistrationConfirmed or onConfirmationFailed. */
    void confirm(String confirmationCode) throws BackendException;

    /** Sync: LC messages up, file updates down; answered by onFileUpdate per file and onSyncFinished. */
    void sync(boolean refresh) throws BackendException;

    /** Device info upload: answered by onDeviceInfoSent. */
    void sendDeviceInfo(DeviceInfo info) throws BackendException;

    /** Unregistration: answered by onUnregistered. */
    void unregister() throws BackendException, StateException;
}
