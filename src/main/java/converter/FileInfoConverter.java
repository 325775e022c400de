package converter;

import files.DeployableFile;
import keystore.KeyStore2;

public final class FileInfoConverter {

    private FileInfoConverter() {
    }

    public static KeyStore2 toKeyStore(DeployableFile file) {
        return new KeyStore2(file.getFileName(), file.getState(), file.isDeployed());
    }
}
