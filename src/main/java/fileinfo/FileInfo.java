/*
 * Holds an immutable snapshot of one file for the app: its name, the server's definition and
 * state, and four flags set on this device. DeployableFile.toFileInfo builds it by copying field
 * references, and all of those types are immutable, so later changes to the source file do not
 * reach a snapshot already handed out.
 */
package fileinfo;

import files.FileDefinitionId;
import files.FileName;
import files.FileState;

/** What the app is shown of a file. */
public final class FileInfo {
    private final FileName fileName;
    private final FileDefinitionId definitionId;
    private final FileState state;
    private final boolean deployed;
    private final boolean hidden;
    private final boolean globalDefault;
    private final boolean projectDefault;

    public FileInfo(FileName fileName, FileDefinitionId definitionId, FileState state, boolean deployed,
                    boolean hidden, boolean globalDefault, boolean projectDefault) {
        this.fileName = fileName;
        this.definitionId = definitionId;
        this.state = state;
        this.deployed = deployed;
        this.hidden = hidden;
        this.globalDefault = globalDefault;
        this.projectDefault = projectDefault;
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

    public boolean isDeployed() {
        return deployed;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isGlobalDefault() {
        return globalDefault;
    }

    public boolean isProjectDefault() {
        return projectDefault;
    }

    @Override
    public String toString() {
        // Prints the name, then the state label, then a word for each true flag in a fixed order;
        // a file 2:0A in state deployed that is also deployed and hidden prints "2:0A deployed
        // deployed hidden".
        return fileName + " " + state + (deployed ? " deployed" : "") + (hidden ? " hidden" : "")
                + (globalDefault ? " global-default" : "") + (projectDefault ? " project-default" : "");
    }
}
