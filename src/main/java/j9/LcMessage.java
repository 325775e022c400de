/*
 * Builds the JSON record of one LC message in its constructor and hands that same object out
 * through toJson. StorageManager appends these records to its stored list, later marks them
 * pending and removes them once they are sent.
 */
package j9;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import files.FileName;
import g9.InterfaceType;

/** A message from a reader for the backend, numbered by the SDK's message counter. */
public final class LcMessage {
    private final JSONObject json;

    public LcMessage(int counter, Endpoint endpoint, MessageType type, FileName file, long mobileAppId,
                     String session, InterfaceType from, byte[] data) throws JSONException {
        // A null file becomes JSON null, the data bytes are Base64 without line breaks, and
        // pending always starts false so StorageManager can mark it later.
        json = new JSONObject().put("counter", counter).put("endpoint", endpoint).put("type", type)
                .put("file", file == null ? JSONObject.NULL : file.toString()).put("mobileAppId", mobileAppId)
                .put("session", session).put("interface", from)
                .put("data", Base64.encodeToString(data, Base64.NO_WRAP)).put("pending", false);
    }

    /**
     * Returns the held object itself, so a caller's changes show in every later call.
     */
    public JSONObject toJson() {
        return json;
    }
}
