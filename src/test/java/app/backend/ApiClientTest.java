/*
 * Exercises ApiClient against a local MockWebServer under Robolectric. send posts a request and
 * pumps the main looper until the callback fires, recording the looper it ran on. errorOf pulls
 * the ErrorRecord out of a failed Result. The tests cover the request's path, body wrapping,
 * headers and delivery thread, and the classification of HTTP, empty, malformed and TLS failures.
 * They also cover how ApiUtils.unwrap checks a response's status.
 */
package app.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.net.SocketTimeoutException;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.concurrent.atomic.AtomicReference;

import core.ErrorRecord;
import errors.ErrorCode;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import sdk.SdkException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * One server per test instance; stop shuts it down after each test.
     */
    private final MockWebServer server = new MockWebServer();
    private Looper deliveredOn;

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private ApiClient client(boolean pinning, Certificate... certificates) throws Exception {
        // Each call builds a new client on the main looper's Handler, pointed at the server's /api
        // URL, with the given pinning settings and version 2.1.
        return new ApiClient(new Handler(Looper.getMainLooper()), server.url("/api").toString(), "user", "secret",
                pinning, certificates, "2.1");
    }

    /** Sends a request and runs the main looper until the result is delivered. */
    private Result<JSONObject> send(ApiClient client, String api, JSONObject body) throws Exception {
        AtomicReference<Result<JSONObject>> delivered = new AtomicReference<>();
        client.sendRequest(api, body, result -> {
            deliveredOn = Looper.myLooper();
            delivered.set(result);
        });
        // At most 500 rounds of about 10 ms each, roughly five seconds. If nothing arrives, null
        // is returned and the caller's assertions fail.
        for (int i = 0; i < 500 && delivered.get() == null; i++) {
            // The client posts its result to the main Handler, so the paused main looper must be
            // idled for the callback to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return delivered.get();
    }

    private static ErrorRecord errorOf(Result<JSONObject> result) {
        // Expects the failure to be an SdkException; any other type fails the cast.
        return ((SdkException) result.getError()).getError();
    }

    @Test
    public void requestIsWrappedAuthenticatedAndAnsweredOnTheHandler() throws Exception {
        // The body is wrapped under registerResponse, the api name plus Response, with a status
        // code of 0.
        server.enqueue(new MockResponse().setBody("{\"registerResponse\":{\"status\":{\"code\":0},\"session\":\"s1\"}}"));
        Result<JSONObject> result = send(client(false), "register", new JSONObject().put("device", "d1"));

        RecordedRequest request = server.takeRequest();
        // The api name register becomes the path segment Register under the base URL, and the
        // request body is wrapped under registerRequest.
        assertEquals("/api/Register", request.getPath());
        assertEquals("POST", request.getMethod());
        assertEquals("{\"registerRequest\":{\"device\":\"d1\"}}", request.getBody().readUtf8());
        // The Basic header carries the user and password passed by client(), and the User-Agent
        // carries version 2.1 with a V prefix.
        assertEquals("Basic dXNlcjpzZWNyZXQ=", request.getHeader("Authorization"));
        assertEquals("SampleClient/V2.1", request.getHeader("User-Agent"));
        assertSame(Looper.getMainLooper(), deliveredOn);
        // unwrap returns the inner object once its status passes.
        assertEquals("s1", ApiUtils.unwrap(result).getString("session"));
    }

    @Test
    public void httpErrorsEmptyAndMalformedBodiesAreReportedByKind() throws Exception {
        // Three responses are served in order to three requests made by the same client.
        server.enqueue(new MockResponse().setResponseCode(503).setBody("busy"));
        server.enqueue(new MockResponse().setBody(""));
        server.enqueue(new MockResponse().setBody("{\"other\":1}"));
        ApiClient client = client(false);

        ErrorRecord http = errorOf(send(client, "sync", new JSONObject()));
        assertEquals(ErrorRecord.Kind.BACKEND_HTTP_ERROR, http.getKind());
        // The HTTP status code itself becomes the error's status code.
        assertEquals(503, http.getStatus().getCode());
        ErrorRecord empty = errorOf(send(client, "sync", new JSONObject()));
        assertEquals(ErrorRecord.Kind.BACKEND_ERROR, empty.getKind());
        assertEquals("Empty response received", empty.getStatus().getMessage());
        ErrorRecord malformed = errorOf(send(client, "sync", new JSONObject()));
        assertEquals(ErrorCode.INVALID_RESPONSE.getCode(), malformed.getStatus().getCode());
        assertEquals("Problem parsing/unwrapping response", malformed.getStatus().getMessage());
        // Each response was closed, so all three requests went over one connection.
        server.takeRequest();
        server.takeRequest();
        assertEquals(2, server.takeRequest().getSequenceNumber());
    }

    @Test
    public void anHttpErrorKeepsItsKindThroughUnwrapAndIsNoSuccess() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(401));
        Result<JSONObject> result = send(client(false), "register", new JSONObject());

        // unwrap rethrows the stored failure rather than reading a body.
        SdkException refused = assertThrows(SdkException.class, () -> ApiUtils.unwrap(result));
        assertEquals(ErrorRecord.Kind.BACKEND_HTTP_ERROR, refused.getError().getKind());
        assertEquals(401, refused.getError().getStatus().getCode());
        assertFalse(refused.getError().isSuccess());
    }

    @Test
    public void aPinnedCertificateIsTrustedAndAForeignOneReportedAsPinning() throws Exception {
        // Android has the BKS key store type that pinning loads; the JVM gets it from BouncyCastle.
        Security.addProvider(new BouncyCastleProvider());
        // Both names are listed so the certificate matches whichever host form the server URL
        // uses.
        HeldCertificate serverCertificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build();
        // false: the server speaks TLS directly rather than through a proxy tunnel.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(serverCertificate).build().sslSocketFactory(), false);
        // Only one response is queued, because the second client fails during the handshake before
        // sending a request.
        server.enqueue(new MockResponse().setBody("{\"syncResponse\":{\"status\":{\"code\":0}}}"));

        assertTrue(send(client(true, serverCertificate.certificate()), "sync", new JSONObject()).hasValue());
        // A freshly built certificate unrelated to the server's, so the handshake is refused and
        // reported as a pinning error.
        ErrorRecord foreign = errorOf(send(client(true, new HeldCertificate.Builder().build().certificate()), "sync", new JSONObject()));
        assertEquals(ErrorCode.HTTP_SSL_PINNING.getCode(), foreign.getStatus().getCode());
    }

    @Test
    public void unwrapChecksTheRemoteStatusAndClassifiesFailures() throws Exception {
        // A non-zero status code in an unwrapped object is reported as a remote error carrying the
        // backend's message.
        JSONObject refused = new JSONObject("{\"status\":{\"code\":30010,\"message\":\"not registered\"}}");
        SdkException remote = assertThrows(SdkException.class, () -> ApiUtils.unwrap(new Result<>(refused)));
        assertEquals(ErrorRecord.Kind.BACKEND_REMOTE_ERROR, remote.getError().getKind());
        assertEquals("not registered", remote.getError().getStatus().getMessage());

        // An object with no status at all counts as an invalid response.
        SdkException noStatus = assertThrows(SdkException.class, () -> ApiUtils.unwrap(new Result<>(new JSONObject())));
        assertEquals(ErrorCode.INVALID_RESPONSE.getCode(), noStatus.getError().getStatus().getCode());
        SdkException timeout = assertThrows(SdkException.class,
                () -> ApiUtils.unwrap(new Result<JSONObject>(new SocketTimeoutException("slow"))));
        assertEquals(ErrorCode.HTTP_TIMEOUT.getCode(), timeout.getError().getStatus().getCode());
    }
}
