/*
 * Wraps an ErrorRecord so LcMessageManager's failures reach callers as SdkException.
 */
package c8;

import core.ErrorRecord;
import sdk.SdkException;

public class LcMessageException extends SdkException {

    public LcMessageException(ErrorRecord errorRecord) {
        super(errorRecord);
    }
}
