/*
 * An SdkException for BackendBridge calls, made from an ErrorRecord.
 */
package z9;

import core.ErrorRecord;
import sdk.SdkException;

public class BackendException extends SdkException {

    public BackendException(ErrorRecord errorRecord) {
        super(errorRecord);
    }
}
