/*
 * Holds a file's name, state and deployed flag, all fixed when it is built, and only reads them
 * back.
 */
package keystore;

import files.FileName;
import files.FileState;

/** A file in short: its name, its state, and whether it is deployed (isDeployed()). */
public final class FileSummary {
    private final FileName fileName;
    private final FileState state;
    private final boolean deployed;

    public FileSummary(FileName fileName, FileState state, boolean deployed) {
        this.fileName = fileName;
        this.state = state;
        this.deployed = deployed;
    }

    public FileName getFileName() {
        return fileName;
    }

    public FileState getState() {
        return state;
    }

    /** Whether the file is deployed. */
    public boolean isDeployed() {
        return deployed;
    }
}
