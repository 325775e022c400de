/*
 * Static mapping from a DeployableFile to a FileSummary with its name, state and deployed flag.
 */
package converter;

import files.DeployableFile;
import keystore.FileSummary;

public final class FileInfoConverter {

    private FileInfoConverter() {
    }

    public static FileSummary toFileSummary(DeployableFile file) {
        return new FileSummary(file.getFileName(), file.getState(), file.isDeployed());
    }
}
