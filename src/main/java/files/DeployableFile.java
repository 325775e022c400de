/*
 * Parses a server file update into typed fields and carries this device's per-file flags alongside
 * it. fromRequest builds a file from an update, mergeFrom folds a later update into an existing
 * one and marks it changed, and toFileInfo gives the app its snapshot. toJson and fromJson store
 * and reload the file, keeping the raw update and the four persisted flags. The flagged and
 * changed marks are not stored, so a reloaded file reports needsUpdate() false until they are set
 * again.
 */
package files;

import org.json.JSONException;
import org.json.JSONObject;

import app.prilevo.CodecUtils;
import app.prilevo.ResultCode;
import fileinfo.FileInfo;
import fileinfo.FileRequest;
import util.ByteUtil;

/**
 * A file the server offers, with what this device made of it: deployed (activated), hidden,
 * default for all projects or for its own, new in the last update (flagged) or changed by it.
 * Two files are equal when their names are.
 */
public class DeployableFile {
    /**
     * Holds the raw update that the typed fields below were parsed from; toJson writes it back so
     * fromJson can parse it again.
     */
    private FileRequest request;
    private FileName fileName;
    private FileDefinitionId definitionId;
    private FileState state;
    private PluginType pluginType;
    private long projectId;
    private boolean visible;
    private boolean deployed;
    private boolean hidden;
    private boolean globalDefault;
    private boolean projectDefault;
    /**
     * flagged is only set from outside, changed only by mergeFrom, and reset clears both.
     */
    private boolean flagged;
    private boolean changed;

    public static DeployableFile fromRequest(FileRequest request) throws FileException {
        DeployableFile file = new DeployableFile();
        file.apply(request);
        return file;
    }

    /**
     * Any missing key or unknown state or plug-in label ends here as a WRONG_PARAMETER
     * FileException. For example, the state "deployed" parses to FileState.deployed, while
     * "Deployed" makes valueOf throw IllegalArgumentException. Fields assigned before the failing
     * one keep their values, but fromRequest then never returns the object.
     */
    private void apply(FileRequest update) throws FileException {
        try {
            request = update;
            fileName = new FileName(update.getTypeCode(), ByteUtil.hexToByte(update.getName()));
            definitionId = new FileDefinitionId(update.getDefinitionNumber(), update.getDefinitionKey());
            state = FileState.valueOf(update.getState());
            pluginType = PluginType.valueOf(update.getPlugin());
            projectId = update.getProjectId();
            visible = update.isVisible();
        } catch (JSONException | IllegalArgumentException e) {
            throw new FileException(CodecUtils.buildCoreErrorWithCause(ResultCode.WRONG_PARAMETER, "Invalid file update", e));
        }
    }

    /** Takes the server's data of a newer update of this file; a new state or definition marks it changed. */
    public void mergeFrom(DeployableFile update) {
        // Computed before the fields are overwritten. Only state and definition number count, so
        // an update that changes only the key, plug-in, project or visibility leaves changed
        // false. Each merge replaces the earlier result, so merging the same update twice clears
        // the mark.
        changed = update.state != state || update.definitionId.getDefinitionNumber() != definitionId.getDefinitionNumber();
        // The name is not copied, and the device flags (deployed, hidden, defaults, flagged) keep
        // their values.
        request = update.request;
        definitionId = update.definitionId;
        state = update.state;
        pluginType = update.pluginType;
        projectId = update.projectId;
        visible = update.visible;
    }

    /**
     * Copies the fields at call time, so the snapshot shows the flags as they were then.
     */
    public static FileInfo toFileInfo(DeployableFile file) throws FileException {
        return new FileInfo(file.fileName, file.definitionId, file.state, file.deployed, file.hidden,
                file.globalDefault, file.projectDefault);
    }

    /** The file as stored: the server's update and this device's flags. */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("request", request.toJson()).put("deployed", deployed).put("hidden", hidden)
                .put("globalDefault", globalDefault).put("projectDefault", projectDefault);
    }

    public static DeployableFile fromJson(JSONObject json) throws JSONException, FileException {
        // Parsing goes through fromRequest, so a stored update that no longer parses fails with
        // FileException; a missing flag key throws JSONException.
        DeployableFile file = fromRequest(new FileRequest(json.getJSONObject("request")));
        file.deployed = json.getBoolean("deployed");
        file.hidden = json.getBoolean("hidden");
        file.globalDefault = json.getBoolean("globalDefault");
        file.projectDefault = json.getBoolean("projectDefault");
        return file;
    }

    /** Clears what this device made of the file. */
    public void reset() {
        // The server fields and the raw update are kept; only the device flags and marks are
        // cleared.
        deployed = false;
        hidden = false;
        globalDefault = false;
        projectDefault = false;
        flagged = false;
        changed = false;
    }

    public boolean needsUpdate() {
        // Returns true when the last update was new (flagged) or when it altered the state or
        // definition number (changed).
        return flagged || changed;
    }

    /** The server asks for the file to be removed. */
    public boolean isPendingRemoval() {
        return state == FileState.request_remove;
    }

    public boolean hasFileName() {
        return fileName != null;
    }

    public FileName getFileName() {
        return fileName;
    }

    public FileDefinitionId getDefinitionId() {
        return definitionId;
    }

    public FileState getState() {
        return state;
    }

    public PluginType getPluginType() {
        return pluginType;
    }

    public long getProjectId() {
        return projectId;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isDeployed() {
        return deployed;
    }

    public void setDeployed(boolean deployed) {
        this.deployed = deployed;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isGlobalDefault() {
        return globalDefault;
    }

    public void setGlobalDefault(boolean globalDefault) {
        this.globalDefault = globalDefault;
    }

    public void setProjectDefault(boolean projectDefault) {
        this.projectDefault = projectDefault;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash depend on fileName alone, so two updates with the same name are equal
        // whatever their state, and a file can serve as a set or map key by its name.
        return other instanceof DeployableFile && fileName.equals(((DeployableFile) other).fileName);
    }

    @Override
    public int hashCode() {
        return fileName.hashCode();
    }

    @Override
    public String toString() {
        return fileName + " " + state;
    }
}
