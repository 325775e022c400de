/*
 * Runs one backend call off the main thread. doInBackground builds the URL from the base URL and
 * API name, wraps the payload and adds the auth and User-Agent headers from ApiClient. It then
 * executes the call synchronously on ApiClient's OkHttpClient and unwraps the reply. Each outcome,
 * success or failure, is packed into a Result rather than thrown, and onPostExecute hands it to
 * the callback on the main thread.
 */
package app.backend;

import android.os.AsyncTask;

import core.ErrorRecord;
import core.Status;
import errors.ErrorCode;
import listener.ResultCallback;
import sdk.SdkException;

import java.io.Reader;
import java.security.cert.CertificateException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RequestTask extends AsyncTask<Object, Void, Result<JSONObject>> {
    private ResultCallback callback;
    private ApiClient apiClient;

    public RequestTask(ApiClient apiClient, ResultCallback callback) {
        this.callback = callback;
        this.apiClient = apiClient;
    }

    private String readStream(Reader reader) {
        // The \A delimiter matches only the start of input, so next() returns the whole stream as
        // one token; an empty stream gives the empty string.
        Scanner s = new Scanner(reader).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    private Request buildRequest(String baseUrl, String apiName, JSONObject postData) throws JSONException {
        // The payload is nested under the API name plus Request, e.g. login sends {"loginRequest":
        // postData}; the baseUrl parameter receives the full URL from buildUrl.
        JSONObject wrapped = ApiUtils.wrapJson(apiName + "Request", postData);
        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, wrapped.toString());

        return new Request.Builder()
                .url(baseUrl)
                .post(requestBody)
                .build();
    }

    String buildUrl(String apiName) {
        String baseUrl = apiClient.getBaseUrl();
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }

        // For example base .../api and login give .../api/Login; the slash is added only when
        // missing.
        return baseUrl + ApiUtils.capitalize(apiName);
    }

    JSONObject parseResponse(Response response, String apiName) throws SdkException {
        // A non-2xx reply uses the HTTP code itself as status code, e.g. 404 gives "HTTP status
        // code 404 (Not Found) received".
        if (!response.isSuccessful()) {
            String errorPhrase = String.format("HTTP status code %s (%s) received", response
                    .code(), response.message());
            core.Status status = new core.Status(response.code(), errorPhrase);
            ErrorRecord errorRecord = new ErrorRecord(ErrorRecord.Kind.BACKEND_HTTP_ERROR, status);
            throw new SdkException(errorRecord);
        } else if (response.body().contentLength() == 0) {
            String errorPhrase = "Empty response received";
            core.Status status = new core.Status(ErrorCode.INVALID_RESPONSE.getCode(), errorPhrase);
            ErrorRecord errorRecord = new ErrorRecord(ErrorRecord.Kind.BACKEND_ERROR, status);
            throw new SdkException(errorRecord);
        } else {
            try {
                JSONObject root = ApiUtils.parseJson(readStream(response.body().charStream()));
                // Malformed JSON becomes an empty object in parseJson, so it and a missing apiName
                // plus Response key both end in the catch below; apiName is not capitalized here,
                // unlike the URL.
                return ApiUtils.getNestedObject(apiName + "Response", root);
            } catch (JSONException e) {
                String errorPhrase = "Problem parsing/unwrapping response";
                core.Status status = new core.Status(ErrorCode.INVALID_RESPONSE.getCode(), errorPhrase);
                ErrorRecord errorRecord = new ErrorRecord(ErrorRecord.Kind.BACKEND_ERROR, status);
                throw new SdkException(errorRecord);
            }
        }
    }

    @Override
    protected Result<JSONObject> doInBackground(Object... params) {
        try {
            // execute must pass exactly the API name and the payload; wrong types raise a
            // ClassCastException, caught below.
            if (params.length != 2) {
                return new Result<>(new RuntimeException("Invalid parameters"));
            }

            String apiName = (String) params[0];
            JSONObject postData = (JSONObject) params[1];

            String url = buildUrl(apiName);
            Request request = buildRequest(url, apiName, postData);
            request = apiClient.addAuthHeader(request);
            request = apiClient.addUserAgent(request);

            // try-with-resources closes the response and its body after parsing.
            try (Response response = apiClient.getClient().newCall(request).execute()) {
                JSONObject resp = parseResponse(response, apiName);

                return new Result<>(resp);
            }
        } catch (Exception ex) {
            // Only the direct cause is checked, e.g. a handshake failure wrapping a
            // CertificateException, and only with custom certificates is it reported as
            // HTTP_SSL_PINNING; every other exception, including the SdkExceptions from
            // parseResponse, is passed on as it is.
            if (apiClient.usesCustomCertificates() && ex.getCause() instanceof CertificateException) {
                core.Status status = new core.Status(ErrorCode.HTTP_SSL_PINNING.getCode(), ex.getLocalizedMessage());
                ErrorRecord errorRecord = new ErrorRecord(ErrorRecord.Kind.BACKEND_ERROR, status);
                Exception exchange = new SdkException(errorRecord);
                return new Result<>(exchange);
            } else {
                return new Result<>(ex);
            }
        }
    }

    @Override
    protected void onPostExecute(Result<JSONObject> result) {
        // AsyncTask runs this on the main thread, after doInBackground returns.
        callback.onResult(result);
    }
}
