/*
 * An SdkException carrying the ErrorRecord of a failed encoding.
 */
package app.prilevo;

import core.ErrorRecord;
import sdk.SdkException;

public class EncodingException extends SdkException {

    public EncodingException(ErrorRecord errorRecord) {
        super(errorRecord);
    }
}
