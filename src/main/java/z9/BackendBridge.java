package z9;

import java.security.cert.Certificate;

import app.prilevo.SdkCore;
import app.prilevo.StateException;
import ca.InterfaceSet;
import g9.DeviceInfo;
import j9.DeviceSettings;
import t9.Callback;

/** The SDK's door to its backend; each result goes back to the SdkCore callback that expects it. */
public interface BackendBridge {

    void m(SdkCore sdk) throws BackendException;

    /** The SDK version, sent as the user agent. */
    void f(String version) throws BackendException;

    /** The base URL. */
    void h(String url) throws BackendException;

    String a();

    /** TLS: pinning on or off, and the certificates pinned. */
    void c(boolean pinning, Certificate[] certificates) throws BackendException;

    /** Basic auth password. */
    void e(String password) throws BackendException;

    /** Basic auth user. */
    void j(String user) throws BackendException;

    /** Registration, first step: answered by bindCallback or removeStateListener, and the callback. */
    void b(long applicationId, String pushToken, DeviceSettings deviceType, String registrationCode, InterfaceSet interfaces,
           Callback callback) throws BackendException;

    /** Registration, second step with the confirmation code: answered by setCredentials or unregisterCallback. */
    void l(String confirmationCode) throws BackendException;

    /** Sync: LC messages up, file updates down; answered by setRecorder per file and addErrorHandler. */
    void k(boolean refresh) throws BackendException;

    /** Device info upload: answered by removeErrorHandler. */
    void t(DeviceInfo info) throws BackendException;

    /** Unregistration: answered by addStateListener. */
    void i() throws BackendException, StateException;
}
