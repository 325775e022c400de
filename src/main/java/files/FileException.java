/*
 * Wraps an ErrorRecord in the SDK's exception type; DeployableFile uses it for updates that fail
 * to parse.
 */
package files;

import core.ErrorRecord;
import sdk.SdkException;

public class FileException extends SdkException {

    public FileException(ErrorRecord errorRecord) {
        super(errorRecord);
    }
}
