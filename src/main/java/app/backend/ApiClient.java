/*
 * Builds and holds one OkHttpClient for the backend, plus helpers that RequestTask applies to each
 * request. The constructor copies the certificates and derives a basic-auth token when both user
 * and password are non-empty. It then sets up TLS, HTTP/1.1 only, 60-second timeouts and, with
 * auth, an authenticator before building the client, so these settings are fixed once built.
 * sendRequest starts a RequestTask that calls back into getBaseUrl, addAuthHeader, addUserAgent,
 * getClient and usesCustomCertificates. The result is then posted to the supplied Handler.
 */
package app.backend;

import android.os.Handler;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

import listener.ResultCallback;
import sdk.SdkException;
import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class ApiClient {

    private String baseUrl;
    private OkHttpClient client;
    private Handler handler;
    private boolean useCustomCertificates;
    private Certificate[] certificates;
    private String authToken;
    private boolean authEnabled = false;
    private String appVersion;

    public ApiClient(Handler handler, String baseUrl, String basicAuthUser, String basicAuthPassword, boolean useCustomCertificates, Certificate[] certificates, String appVersion)
            throws SdkException {
        this.handler = handler;
        this.baseUrl = baseUrl;
        this.appVersion = appVersion;
        this.useCustomCertificates = useCustomCertificates;
        // The array is cloned so later changes to the caller's array don't alter what configureTls
        // loads, and null becomes an empty array so the field is never null.
        if (certificates != null) {
            this.certificates = certificates.clone();
        } else {
            this.certificates = new Certificate[0];
        }

        // Both values must be non-null and non-empty; with only one of them, no Authorization
        // header is added and no authenticator is installed.
        if (basicAuthUser != null && !"".equals(basicAuthUser) && basicAuthPassword != null && !"".equals(basicAuthPassword)) {
            authEnabled = true;
            // Credentials.basic yields the full header value, "Basic " plus the Base64 of
            // user:password, which addAuthHeader and the authenticator both reuse.
            authToken = Credentials.basic(basicAuthUser, basicAuthPassword);
        }

        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();

        // Any failure while building the trust setup leaves the constructor as the SdkException
        // produced by ApiUtils.wrapError.
        configureTls(okHttpBuilder);

        List<Protocol> protocols = new ArrayList<Protocol>(1);
        // Only HTTP/1.1 is offered, so HTTP/2 is never negotiated; OkHttp rejects a protocol list
        // that lacks HTTP/1.1.
        protocols.add(Protocol.HTTP_1_1);
        okHttpBuilder.protocols(protocols);

        // 60 second timeouts
        int timeout = 60;
        okHttpBuilder.connectTimeout(timeout, TimeUnit.SECONDS);
        okHttpBuilder.readTimeout(timeout, TimeUnit.SECONDS);
        okHttpBuilder.writeTimeout(timeout, TimeUnit.SECONDS);

        if (authEnabled) {
            addAuthenticator(okHttpBuilder);
        }

        client = okHttpBuilder.build();
    }

    private void configureTls(OkHttpClient.Builder okHttpClientBuilder) throws SdkException {
        // With custom certificates the connection is checked against a key store
        // holding only those certificates; otherwise the platform's default trust is used.

        SSLSocketFactory sslSocketFactory;
        X509TrustManager trustManager;
        try {
            TrustManagerFactory trustManagerFactory;
            if (useCustomCertificates) {
                // step 1 - create key store instance
                KeyStore trustStore = KeyStore.getInstance("BKS");
                // Loading with a null stream creates an empty store, filled only by the loop
                // below.
                trustStore.load(null);

                // step 2 - add certificates
                // the subject DN is used as alias, so certificates sharing a DN replace each other
                if (certificates != null) {
                    for (Certificate certificate : certificates) {
                        try {
                            // A certificate that is not an X509Certificate fails this cast and is
                            // skipped by the catch, so it never enters the store.
                            X509Certificate x509cert = (X509Certificate) certificate;
                            trustStore.setCertificateEntry(x509cert.getSubjectDN().getName(), certificate);
                        } catch (Exception ignored) {
                            // ignore cert entry
                        }
                    }
                }
                // step 3 - init trust manager factory
                trustManagerFactory = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                // The factory now trusts only the entries just added, not the platform's system
                // certificates.
                trustManagerFactory.init(trustStore);

                // step 4 - create socket factory
                sslSocketFactory = new TlsSocketFactory(null,
                        trustManagerFactory.getTrustManagers(), null);
            } else {
                // With no managers passed, the SSLContext falls back to the platform defaults,
                // which matches the trust manager built from a null key store just below.
                sslSocketFactory = new TlsSocketFactory();
                trustManagerFactory = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
            }

            // step 5 - assign
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // OkHttp needs the trust manager that matches the socket factory; the first entry is
            // taken, and a failed cast is wrapped like any other error.
            trustManager = (X509TrustManager) trustManagers[0];
            okHttpClientBuilder.sslSocketFactory(sslSocketFactory, trustManager);
        } catch (Exception ex) {
            throw ApiUtils.wrapError(ex);
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Sets, rather than appends, the Authorization header on a copy; without auth the same request
     * object is returned.
     */
    public Request addAuthHeader(Request request) {
        if (authEnabled) {
            return request.newBuilder().header("Authorization", authToken).build();
        } else {
            return request;
        }
    }

    /**
     * The task's own callback only posts the result to handler, so the caller's callback runs on
     * that handler's thread.
     */
    public void sendRequest(String apiName, JSONObject json, final ResultCallback callback) {
        RequestTask task = new RequestTask(this, new ResultCallback() {
            @Override
            public void onResult(final Result<JSONObject> result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        });
        // apiName and json become the two params that RequestTask.doInBackground requires.
        task.execute(apiName, json);
    }

    public void addAuthenticator(OkHttpClient.Builder builder) {
        if (authEnabled) {
            // adds the basic auth header when the server asks for authentication
            builder.authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) {
                    // RequestTask already sends the header up front, so a 401 usually arrives with
                    // it set; the authenticator then returns null and the 401 response is returned
                    // without a retry.
                    String existingHeader = response.request().header("Authorization");
                    // the credentials were already sent, don't add the auth twice
                    if (authToken.equals(existingHeader)) {
                        // Null indicates no attempt to authenticate.
                        return null;
                    }
                    // A request that went out without the header is retried once, with it set on a
                    // copy of that request.
                    return response.request().newBuilder()
                            .header("Authorization", authToken)
                            .build();
                }
            });
        }
    }

    public Request addUserAgent(Request request) {
        // For example appVersion "2.1" gives "SampleClient/V2.1"; header replaces any User-Agent
        // already set.
        return request.newBuilder().header("User-Agent", "SampleClient/V" + appVersion).build();
    }

    public OkHttpClient getClient() {
        return client;
    }

    public boolean usesCustomCertificates() {
        return useCustomCertificates;
    }
}
