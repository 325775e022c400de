/*
 * An SdkException thrown by InterfaceManager, built from an ErrorRecord alone.
 */
package v7;

import core.ErrorRecord;
import sdk.SdkException;

public class InterfaceException extends SdkException {

    public InterfaceException(ErrorRecord errorRecord) {
        super(errorRecord);
    }
}
