/*
 * Single-method callback that receives one backend request's Result carrying a JSONObject.
 */
package listener;

import org.json.JSONObject;

import app.backend.Result;

/** Receives the outcome of one backend request. */
public interface ResultCallback {

    void onResult(Result<JSONObject> result);
}
