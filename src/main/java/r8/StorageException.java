/*
 * SdkException for storage failures, wrapping the ErrorRecord that describes them.
 */
package r8;

import core.ErrorRecord;
import sdk.SdkException;

public class StorageException extends SdkException {

    public StorageException(ErrorRecord errorRecord) {
        super(errorRecord);
    }
}
