/*
 * Gives a read-only view of a server file update, kept as its raw JSON object. DeployableFile
 * parses it field by field and also stores it back unchanged under "request", so the update can be
 * parsed again later.
 */
package fileinfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file update from the server: {"typeCode", "name" (hex), "definitionNumber", "definitionKey",
 * "state", "plugin", "projectId", "visible"}.
 */
public final class FileRequest {
    private final JSONObject json;

    public FileRequest(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }

    /**
     * The required getters throw JSONException when a key is missing or cannot be converted;
     * DeployableFile turns that into a FileException.
     */
    public int getTypeCode() throws JSONException {
        return json.getInt("typeCode");
    }

    public String getName() throws JSONException {
        return json.getString("name");
    }

    public long getDefinitionNumber() throws JSONException {
        return json.getLong("definitionNumber");
    }

    public String getDefinitionKey() throws JSONException {
        return json.getString("definitionKey");
    }

    public String getState() throws JSONException {
        return json.getString("state");
    }

    public String getPlugin() throws JSONException {
        return json.getString("plugin");
    }

    /**
     * These two fields are optional: a missing projectId reads as 0 and a missing visible reads as
     * true, so an update without them still parses.
     */
    public long getProjectId() {
        return json.optLong("projectId");
    }

    public boolean isVisible() {
        return json.optBoolean("visible", true);
    }
}
